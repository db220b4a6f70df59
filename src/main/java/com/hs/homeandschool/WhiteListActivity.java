/*
 * Shows a list of name and phone entries loaded from a server, lets the user add, edit or delete
 * them through EditWhiteListActivity, and posts the whole list back. onCreate builds the views and
 * calls fsRequestMethod, whose handler replaces the shared list field. Row clicks and the add
 * button open the editor for a result. onActivityResult, editFSMethod and deleteFSMethod change
 * list, set isEdit and show or hide the add button. saveClickMethod posts list, and a successful
 * reply clears isEdit.
 */
package com.hs.homeandschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.homeandschool.EditWhiteListActivity.EditWhiteListListener;
import com.hs.util.AdsView;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class WhiteListActivity extends BaseActivity implements OnItemClickListener,EditWhiteListListener{

	private ListView listView;
	private NameListAdapter adapter;
	/**
	 * View type ids for the adapter; they must stay 0 and 1 because getViewTypeCount returns 2 and
	 * ListView expects type ids below that count.
	 */
	private static final int TEXTITEM = 0;
	private static final int BUTTONITEM = 1;
	/**
	 * The single store of rows; the adapter reads this field directly, and it is reassigned on
	 * fetch and on delete, so nothing may keep an old reference to it.
	 */
	private JSONArray list = new JSONArray();
	/**
	 * Static, so every instance of this activity shares one client and its headers.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	
	Button addButton = null;
	
	AdsView adsView;
	
	/**
	 * True after any local change to list and cleared only by a save whose reply has result
	 * "true"; it decides whether leaving the page asks to save.
	 */
	boolean isEdit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_list);

		TextView titleTextView = (TextView)findViewById(R.id.titleView);
		titleTextView.setText("白名单");
		
		Button exitButton = (Button)findViewById(R.id.leftBtn);
		exitButton.setVisibility(View.VISIBLE);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isEdit){
					// saveClickMethod only starts an asynchronous post, so finish() here runs
					// before the save reply arrives.
					new AlertDialog.Builder(WhiteListActivity.this).setTitle("退出此页面前是否保存?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			            	saveClickMethod();
			            	finish();
			            }
					}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			            	finish();
			            }
					}).show();
				}else{
					finish();
				}
			}
		});
		
		addButton = (Button)findViewById(R.id.rightBtn);
		addButton.setVisibility(View.VISIBLE);
		addButton.setText("添加");
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addWhiteList();
			}
		});
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new NameListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		adsView = new AdsView();
		adsView.initAds(this, (FrameLayout)findViewById(R.id.ads_view));
		
		// Called after the adapter is set, because the fetch handler's onFinish calls
		// adapter.notifyDataSetChanged().
		fsRequestMethod();
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	adsView.clearImageView();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(MyTool.TAG , "---------------position:" + position + "id:" + id);
		Intent intent = new Intent(this, EditWhiteListActivity.class);
		JSONObject itemObject;
		try {
			// For data rows the list position equals the index in list.
			itemObject = list.getJSONObject(position);
			intent.putExtra("name", itemObject.getString("name"));
			intent.putExtra("phone", itemObject.getString("phone"));
			// The editor returns editIndex so onActivityResult knows which entry to replace or
			// drop.
			intent.putExtra("editIndex", position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Add and edit both use request code 0; onActivityResult tells them apart by the isDele
		// and isAdd extras, not by the code.
		startActivityForResult(intent, 0);
	}
	
	public void addWhiteList(){
		Intent intent = new Intent(this, EditWhiteListActivity.class);
		intent.putExtra("isAdd", true);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any other result code leaves list and isEdit unchanged.
		if (resultCode == RESULT_OK) {
			isEdit = true;
			Log.d(MyTool.TAG , "---------------result : onActivityResult");
			boolean isDele = data.getExtras().getBoolean("isDele");
			if(isDele){
				int editIndex= data.getExtras().getInt("editIndex");
				Log.d(MyTool.TAG , "---------------dele" + editIndex);
				// Builds a new array with every entry except editIndex; for three entries and
				// editIndex 1, entries 0 and 2 remain at positions 0 and 1.
				JSONArray curList = new JSONArray();
				for(int i=0;i<list.length();i++){
					if(i != editIndex){
						try {
							curList.put(list.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				list = curList;
			}else{
				boolean isAdd = data.getExtras().getBoolean("isAdd");
				String name = data.getExtras().getString("name");
				String phone = data.getExtras().getString("phone");
				if(isAdd){
					JSONObject cur = new JSONObject();
					try {
						// New entries carry an empty id.
						cur.put("id", "");
						cur.put("name",name);
						cur.put("phone",phone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					list.put(cur);
				}else{
					int editIndex= data.getExtras().getInt("editIndex");
					JSONObject cur = new JSONObject();
					try {
						// An edited entry is rebuilt from name and phone with an empty id, so any
						// id it had from the server is not kept.
						cur.put("id", "");
						cur.put("name",name);
						cur.put("phone",phone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// put(index, value) replaces the entry at editIndex.
						list.put(editIndex, cur);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			Log.d(MyTool.TAG , "---------------list" + list.toString());
			// The add button hides at five or more entries. With four entries, one add makes five
			// and hides it; a delete back to four shows it again. The same check recurs in
			// editFSMethod, deleteFSMethod and the fetch handler.
			if(list.length() >= 5){
				addButton.setVisibility(View.INVISIBLE);
			}else{
				addButton.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	class NameListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;

		public NameListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		// One extra row at the end for the save button
		@Override
		public int getCount() {
			return list.length() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
        public int getItemViewType(int position) {
			int type;
			// Positions below list.length() are name rows and position list.length() is the save
			// row; getCount never yields a larger position.
			if(position < list.length()){
				type = TEXTITEM;
			}else if(position == list.length()){
				type = BUTTONITEM;
			}else{
				type = TEXTITEM;
			}
            return type;
        }

		@Override
        public int getViewTypeCount() {   
            return 2;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int itemViewType = getItemViewType(position);
			if(itemViewType == TEXTITEM){
				// A recycled convertView can be reused without checking its layout, because
				// ListView only hands back views of the same view type.
				if (convertView == null) {
					Log.d(MyTool.TAG,"-------------------init text_item");
					convertView = mInflater.inflate(R.layout.text_item, null);
				}
				TextView textView = (TextView)convertView.findViewById(R.id.textLabel);
				try {
					textView.setText(list.getJSONObject(position).getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				view = convertView;
			}else if(itemViewType == BUTTONITEM){
				if (convertView == null) {
					Log.d(MyTool.TAG,"-------------------init button_item");
					convertView = mInflater.inflate(R.layout.button_item, null);
				}
				Button button = (Button)convertView.findViewById(R.id.button);
				button.setText("保存白名单");
				// The listener is set again on every bind, so a recycled button always calls
				// saveClickMethod.
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveClickMethod();
					}
				});
				view = convertView;
			}
			return view;
		}
	}
	
	JsonHttpResponseHandler saveWhiteListHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			// Refreshes the rows after every save reply, whether it succeeded or failed.
			adapter.notifyDataSetChanged();
			stopProgressDialog();
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG,"----------setting data" + response.toString());
			try {
				// A reply without a "result" field throws inside the try, and is only printed,
				// with no toast.
				if(response.getString("result").equals("true")){
					isEdit = false;
					Toast.makeText(getApplicationContext(), "操作成功!", 500).show();
				}else{
					Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG,"------------" + "onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show();
		}
    };
	
	public void saveClickMethod(){
		Log.d(MyTool.TAG , "---------------saveClickMethod");
		JSONObject paramObject = new JSONObject();
		try {
			// An empty list is sent as a single blank entry
			if(list.length()==0){
				JSONObject curObj = new JSONObject();
				curObj.put("id", "");
				curObj.put("name", "");
				curObj.put("phone", "");
				JSONArray curArray = new JSONArray();
				curArray.put(curObj);
				paramObject.put("value", curArray);
			}else{
				paramObject.put("value", list);
			}
			paramObject.put("count", list.length());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The command code WU is also the first part of the AU hash input, so the two must change
		// together. PS is the hash of the stored password, and the same pattern with WD is used in
		// fsRequestMethod.
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=WU&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum + "&AU="  
        		+ MyTool.getMd5_16Bit_String("WU" + MyTool.SNData() + MyTool.phoneNum) 
        		+ "&PS=" + MyTool.getMd5_16Bit_String(MyTool.userPsw) 
        		+ "&DC=" + MyTool.deviceNum;
		
    	// The body is the JSON text as bytes in the platform default charset.
    	ByteArrayEntity entity = new ByteArrayEntity(paramObject.toString().getBytes());
    	Log.d(MyTool.TAG, "------------" + paramObject.toString());
    	client.addHeader("Content-Type","text/html; charset=utf-8");
    	client.post(this, url, entity, null, saveWhiteListHandler);
	}
	
	@Override
	public void editFSMethod(boolean isAdd, int editIndex, JSONObject curObject){
		if(isAdd){
			list.put(curObject);
		}else{
			try {
				list.put(editIndex, curObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		isEdit = true;
		if(list.length() >= 5){
			addButton.setVisibility(View.INVISIBLE);
		}else{
			addButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void deleteFSMethod(int deleteIndex){
		// Removes in place, so positions after deleteIndex shift down by one.
		list.remove(deleteIndex);
		adapter.notifyDataSetChanged();
		isEdit = true;
		if(list.length() >= 5){
			addButton.setVisibility(View.INVISIBLE);
		}else{
			addButton.setVisibility(View.VISIBLE);
		}
	}
	
	JsonHttpResponseHandler whiteListHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			stopProgressDialog();
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG,"----------white list " + response.toString());
			try {
				if(response.getString("result").equals("true")){
					// value is read as a string holding a JSON array and parsed into a new array
					// that replaces list entirely; a parse error keeps the old list.
					list = new JSONArray(response.getString("value")); 
					if(list.length() >= 5){
						addButton.setVisibility(View.INVISIBLE);
					}else{
						addButton.setVisibility(View.VISIBLE);
					}
					Log.d(MyTool.TAG,"---------- list " + list.toString());
				}else{
					// The list is left as it was when the server reports a result other than
					// "true".
					Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG,"------------" + "onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show();
		}
    };
	
	public void fsRequestMethod(){
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=WD&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum + "&AU="  
        		+ MyTool.getMd5_16Bit_String("WD" + MyTool.SNData() + MyTool.phoneNum) 
        		+ "&PS=" + MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		
    	client.addHeader("Content-Type","text/html; charset=utf-8");
    	// The request has no body; all its parameters travel in the query string.
    	client.post(this, url, null, whiteListHandler);
	}
}
