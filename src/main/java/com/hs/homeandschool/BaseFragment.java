/*
 * Base fragment giving subclasses the same two loading indicators as BaseActivity: a LoadingView
 * and a lazily created ProgressDialog.
 */
package com.hs.homeandschool;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hs.homeandschool.common.LoadingView;

public class BaseFragment extends Fragment {

	private ProgressDialog progressDialog;
	private LoadingView loadingView;
	static final String LOADING_DIALOG_TAG = "progress_dialog";

	public BaseFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The stock Fragment returns null here, so subclasses supply the view. The LoadingView is
		// made here because getActivity() is attached by now.
		final View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		loadingView = new LoadingView(getActivity()); 
		return rootView;
	}
	
	/**
	 * The message is unused. The view is created on demand if onCreateView has not run.
	 */
	public void startProgressDialog(String mesg) {
		if (loadingView==null){
			loadingView = new LoadingView(getActivity());
		}
		loadingView.showLoadingView();
	}
	
	public void stopProgressDialog() {
		// Needs onCreateView or startProgressDialog to have run first, or loadingView is null.
		loadingView.closeLoadingView();
	}
	
	public void startProgressDialog2(String mesg) {
		if (progressDialog==null){
			progressDialog = new ProgressDialog(getActivity());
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
			progressDialog = null;
		}
	}

}
