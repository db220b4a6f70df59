/*
 * Edit form for one whitelist entry (name and phone) that hands the outcome back to the caller
 * through setResult instead of saving it. Intent extras prefill the fields and say whether this is
 * a new entry. The delete button appears only when editing an existing one. Submit returns isAdd,
 * editIndex, name and phone, while delete returns isDele and editIndex; both use RESULT_OK and
 * then finish.
 */
package com.hs.homeandschool;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.util.AdsView;
import com.hs.util.MyTool;

import org.json.JSONObject;

public class EditWhiteListActivity extends BaseActivity 
{
	EditText nameText;
	EditText phoneText;
	boolean isAdd = false;
	String name = "";
	String phone = "";
	/**
	 * Position of the entry in the caller's list, echoed back so the caller knows which one to
	 * replace or remove; it defaults to 0.
	 */
	int editIndex = 0;
	EditWhiteListListener editListener = null;
	AdsView adsView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_white_list);
		TextView title = (TextView)findViewById(R.id.titleView);
		title.setText("白名单");
		
		Intent intent = getIntent();
		isAdd = intent.getBooleanExtra("isAdd", false);
		name = intent.getStringExtra("name");
		phone = intent.getStringExtra("phone");
		editIndex = intent.getIntExtra("editIndex", 0);
		
		nameText = (EditText)findViewById(R.id.nameText);
		nameText.setText(name);
		phoneText = (EditText)findViewById(R.id.numText);
		phoneText.setText(phone);
		
		adsView = new AdsView();
		adsView.initAds(this, (FrameLayout)findViewById(R.id.ads_view));
		
		Button exitButton = (Button) findViewById(R.id.leftBtn);
	    exitButton.setVisibility(View.VISIBLE);
	    exitButton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
	    
	    Button submitButton = (Button)findViewById(R.id.submitButton);
	    submitButton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				submitMethod();
			}
		});
	    
	    // Only an existing entry can be deleted.
	    if( !isAdd )
	    {
	    	Button deleButton = (Button) findViewById(R.id.rightBtn);
			deleButton.setVisibility(View.VISIBLE);
			deleButton.setText("删除");
			deleButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					deleteMehthod();
				}
			});
	    }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		adsView.clearImageView();
	}
	
	/**
	 * Callback contract: add or edit with the entry as JSON and its index, or delete by index.
	 */
	public interface EditWhiteListListener
	{
		public void editFSMethod(boolean isAdd, int index, JSONObject whiteData);
		public void deleteFSMethod(int index);
	}
	
	/**
	 * The result carries no name or phone; the caller tells delete apart from submit by the isDele
	 * extra.
	 */
	public void deleteMehthod()
	{
		Log.d(MyTool.TAG,"---------------dele"+editIndex);
		Intent intent =  new Intent();
		intent.putExtra("isDele", true);
		intent.putExtra("editIndex", editIndex);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void submitMethod()
	{
		// Rejects the entry when either field is empty; whitespace-only input still passes.
		if(nameText.getText().toString().length() == 0 || phoneText.getText().toString().length() == 0)
		{
			Toast.makeText(getApplicationContext(), "请完善信息!", 500).show();
			return;
		}
		
		Log.d(MyTool.TAG,"---------------result : submitMethod");
		
		Intent intent =  new Intent();

		intent.putExtra("isAdd", isAdd);
		intent.putExtra("editIndex", editIndex);
		intent.putExtra("name", nameText.getText().toString());
		intent.putExtra("phone", phoneText.getText().toString());
		setResult(RESULT_OK, intent);

		finish();
	}
}
