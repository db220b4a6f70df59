/*
 * Base activity that sets up the Baidu map manager when created. It also offers two loading
 * indicators for subclasses: a LoadingView, started and stopped with startProgressDialog and
 * stopProgressDialog, and a ProgressDialog, used through the methods ending in 2.
 */
package com.hs.homeandschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.baidu.mapapi.BMapManager;
import com.hs.homeandschool.common.LoadingView;

public class BaseActivity extends Activity {

	
	BMapManager mBMapMan=null;  
	
	private ProgressDialog progressDialog;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载百度地图
		mBMapMan=new BMapManager(getApplication());  
		mBMapMan.init(null);  
		loadingView = new LoadingView(this);  
	}

	/**
	 * Uses getParent() as the dialog context for activities embedded in a host activity. The
	 * cached dialog is shared with startProgressDialog2, so whichever call creates it first fixes
	 * its context.
	 */
	public void startParentProgressDialog(String mesg) {
		if (progressDialog==null){
			progressDialog = new ProgressDialog(
					getParent());
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mesg);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	/**
	 * The message is ignored; LoadingView shows no text.
	 */
	public void startProgressDialog(String mesg) {
		if (loadingView==null){
			loadingView = new LoadingView(this); 
		}
		loadingView.showLoadingView();
	}
	
	public void stopProgressDialog() {
		loadingView.closeLoadingView();
	}
	
	public void startProgressDialog2(String mesg) {
		if (progressDialog==null){
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mesg);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	public void stopProgressDialog2() {
		if (progressDialog!=null){
			progressDialog.dismiss();
			// Clearing the field makes the next start build a new dialog.
			progressDialog = null;
		}
	}
}
