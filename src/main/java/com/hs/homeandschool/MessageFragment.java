/*
 * Shows one device's messages in three categories (work, time and notification), each held as a
 * static list of JSON objects and cached in three files on external storage named after the
 * current device number. onCreate picks the category, makes sure the cache files exist, loads them
 * and then posts a server request; the response handler reloads the cache, prepends new messages,
 * writes all three lists back and rebinds the adapter. Category buttons only swap which list the
 * adapter shows. Tapping a message marks it read, opens its detail screen and saves the cache
 * again. The device dialog switches MyTool's current device and restarts MainActivity.
 */
package com.hs.homeandschool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hs.Adapter.MessageAdapter;
import com.hs.model.ClientModel;
import com.hs.util.AdsView;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements View.OnClickListener,	AdapterView.OnItemClickListener {
	
	/**
	 * One static client serves every instance of this fragment, and BTRequest adds its header to
	 * it on every call.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	
	
	private MessageAdapter adapter = null;
	private PullToRefreshListView mPullRefreshListView = null;
	private ListView listView = null;
	/**
	 * Holds one of MyTool.WORKTYPE, TIMETYPE or NOTIFTYPE and decides which list refreshListData
	 * binds and onItemClick indexes.
	 */
	private int whichButton;
	/**
	 * These static lists outlive the fragment: readListData clears and refills them, onSuccess
	 * prepends to them and writeDataToFile serializes all three.
	 */
	public static ArrayList<JSONObject> workList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> timeList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> notifList = new ArrayList<JSONObject>();
	
	Button workButton = null;
	Button timeButton = null;
	Button notifButton = null;
	Button deviceButton = null;
	View rootView = null;
	AdsView adsView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A nonzero MyTool.whichMes asks for a starting category; it is reset to 0 so the request
		// is used only once.
		if ( MyTool.whichMes != 0 ) {
			whichButton = MyTool.whichMes;
		} else {
			whichButton = MyTool.WORKTYPE;
		}
		MyTool.whichMes = 0;
		
		// Order matters: the files must exist before they are read, and the request runs last so
		// its handler can merge into the loaded lists.
		creatDataFile();
		readListData();
		BTRequest();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_message, null);
		Log.d(MyTool.TAG, "-----------MessFragment onCreateView");
		
		// If a category was requested after onCreate ran, for example while only the view is being
		// rebuilt, it takes effect here and triggers a fresh fetch.
		if ( MyTool.whichMes != 0 ) {
			whichButton = MyTool.whichMes;
			MyTool.whichMes = 0;
			BTRequest();
		}

		TextView titleView = (TextView)rootView.findViewById(R.id.titleView);
		// The title falls back to the device number when no student name is set.
		if ( MyTool.stuName.length() != 0 ) {
			titleView.setText(MyTool.stuName);
		} else {
			titleView.setText(MyTool.deviceNum);
		}
		
        deviceButton = (Button) rootView.findViewById(R.id.rightBtn);
        deviceButton.setVisibility(View.VISIBLE);   
		deviceButton.setText(R.string.change_device);
		deviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSingleChoiceDialog();
			}
		});
        
		workButton = (Button) rootView.findViewById(R.id.workbtn);
		workButton.setTag(MyTool.WORKTYPE);
		workButton.setOnClickListener(this);
		
		timeButton = (Button) rootView.findViewById(R.id.timebtn);
		timeButton.setTag(MyTool.TIMETYPE);
		timeButton.setOnClickListener(this);
		
		notifButton = (Button) rootView.findViewById(R.id.notifbtn);
		notifButton.setTag(MyTool.NOTIFTYPE);
		notifButton.setOnClickListener(this);

		// The adapter starts on workList; refreshListData below switches it to the selected
		// category.
		adapter = new MessageAdapter(getActivity(), workList);
		mPullRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.mesListView);
		// Only pulling from the top is enabled, so the pull-up callback is left empty.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				BTRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		listView = mPullRefreshListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		refreshListData();
		
    	adsView = new AdsView();
    	adsView.initAds(getActivity(), (FrameLayout) rootView.findViewById(R.id.ads_view));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adsView.clearImageView();
	}
	


	@Override
	public void onClick(View view) {
		// The tag is the type constant set on each button in onCreateView, unboxed from Integer.
		whichButton = (Integer)view.getTag();
		refreshListData();
	}

	
	/**
	 * All three buttons are reset to the base color before the selected one is highlighted; a
	 * whichButton matching no type leaves the adapter on its previous list.
	 */
	public void refreshListData() {
		workButton.setTextColor(getResources().getColor(R.color.hsBlaceColor));
		timeButton.setTextColor(getResources().getColor(R.color.hsBlaceColor));
		notifButton.setTextColor(getResources().getColor(R.color.hsBlaceColor));

		if ( whichButton == MyTool.WORKTYPE ) {
			workButton.setTextColor(getResources().getColor(R.color.hsOrangeColor));
			adapter.setList(workList);
		} else if ( whichButton == MyTool.TIMETYPE ) {
			timeButton.setTextColor(getResources().getColor(R.color.hsOrangeColor));
			adapter.setList(timeList);
		} else if ( whichButton == MyTool.NOTIFTYPE ) {
			notifButton.setTextColor(getResources().getColor(R.color.hsOrangeColor));
			adapter.setList(notifList);
		}
		adapter.notifyDataSetChanged();
	}
	
	public void creatDataFile() {
		// Each device gets three files named by device number plus a suffix, so device "123" uses
		// "123work", "123notif" and "123time".
		String pathName = "//sdcard//HomeSchool//";
		File path = new File(pathName);
		File workFile = new File(pathName + MyTool.deviceNum + "work");
		File notifFile = new File(pathName + MyTool.deviceNum + "notif");
		File timeFile = new File(pathName + MyTool.deviceNum + "time");

		// mkdir creates only the last directory level, and file-creation errors are printed rather
		// than rethrown.
		if( !path.exists()) {
		    Log.d(MyTool.TAG, "Create the path:" + pathName);
		    path.mkdir();
		} 
		if ( !workFile.exists() ) {
		    Log.d(MyTool.TAG, "Create the file:" + MyTool.deviceNum + "work");
			try {
				workFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ( !notifFile.exists() ) {
		    Log.d(MyTool.TAG, "Create the file:" + MyTool.deviceNum + "notif");
			try {
				notifFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ( !timeFile.exists() ) {
		    Log.d(MyTool.TAG, "Create the file:" + MyTool.deviceNum + "time");
			try {
				timeFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}				
	}
	
	
	/**
	 * Entries whose MsgTime fails MyTool.timeIntervalFrom are dropped. Because one try block
	 * covers all three files, a parse failure in an earlier file leaves the later lists empty.
	 */
	public void readListData() {
		try {
			workList.clear();
			notifList.clear();
			timeList.clear();
			String fileStr = MyTool.readFileSdcardFile(MyTool.deviceNum + "work");
			JSONArray jsonArray = new JSONArray(fileStr);
			for (int m = 0; m < jsonArray.length(); m++) {
				JSONObject allobj = jsonArray.getJSONObject(m);
				if ( MyTool.timeIntervalFrom(allobj.getString("MsgTime")) ) {
					workList.add(allobj);
				}
			}
			String fileStr2 = MyTool.readFileSdcardFile(MyTool.deviceNum + "notif");
			JSONArray jsonArray2 = new JSONArray(fileStr2);
			for (int m = 0; m < jsonArray2.length(); m++) {
				JSONObject allobj = jsonArray2.getJSONObject(m);
				if ( MyTool.timeIntervalFrom(allobj.getString("MsgTime")) ) {
					notifList.add(allobj);
				}
			}
			String fileStr3 = MyTool.readFileSdcardFile(MyTool.deviceNum + "time");
			JSONArray jsonArray3 = new JSONArray(fileStr3);
			for (int m = 0; m < jsonArray3.length(); m++) {
				JSONObject allobj = jsonArray3.getJSONObject(m);
				if ( MyTool.timeIntervalFrom(allobj.getString("MsgTime")) ) {
					timeList.add(allobj);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each list is written back in its current order, overwriting the files; because readListData
	 * has already dropped filtered-out entries, those entries also disappear from the cache.
	 */
	void writeDataToFile() {
		JSONArray workarray = new JSONArray();
		for ( int i = 0; i < workList.size(); i++ ) {
			JSONObject workobj = workList.get(i);
			workarray.put(workobj);
		}
		JSONArray notifarray = new JSONArray();
		for ( int i = 0; i < notifList.size(); i++ ) {
			JSONObject workobj = notifList.get(i);
			notifarray.put(workobj);
		}
		JSONArray timearray = new JSONArray();
		for ( int i = 0; i < timeList.size(); i++ ) {
			JSONObject workobj = timeList.get(i);
			timearray.put(workobj);
		}
		try {
			Log.d(MyTool.TAG, "---------------writeDataToFile" + MyTool.deviceNum);
			MyTool.writeFileSdcardFile(MyTool.deviceNum + "work", workarray.toString());
			MyTool.writeFileSdcardFile(MyTool.deviceNum + "notif", notifarray.toString());
			MyTool.writeFileSdcardFile(MyTool.deviceNum + "time", timearray.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(MyTool.TAG, "---------workarray--" + workarray);
		Log.d(MyTool.TAG, "----------notifarray-" + notifarray);
		Log.d(MyTool.TAG, "----------timearray-" + timearray);
	}
	
	/**
	 * The choices are the phone codes from MyTool.clientList, with the current device preselected;
	 * when none matches, index 0 is preselected.
	 */
	public void showSingleChoiceDialog() {
		ArrayList<ClientModel> clientList = MyTool.clientList;
		String[] client = new String[clientList.size()];
		int whichClient = 0;
		Log.d(MyTool.TAG, "----------clientList-" + clientList);
		for ( int i = 0; i < clientList.size(); i++ ) {
			ClientModel aClient = MyTool.clientList.get(i);
			client[i] = aClient.getPhonecode();
			if ( MyTool.deviceNum.equals(aClient.getPhonecode()) ) {
				whichClient = i;
			}
		}			
		new AlertDialog.Builder(getActivity())
        .setTitle("请选择设备")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setSingleChoiceItems(client, whichClient, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(MyTool.TAG, "-----------" + which);
				ClientModel aClient = MyTool.clientList.get(which);
				// Choosing the current device only dismisses the dialog. Any other choice updates
				// the master flag, device number and name in MyTool, then restarts MainActivity
				// and finishes this activity.
				if ( !MyTool.deviceNum.equals(aClient.getPhonecode()) ) {
					if ( aClient.getbMaster().equalsIgnoreCase("true") ) {
						MyTool.master = true;
					} else {
						MyTool.master = false;
					}
					MyTool.deviceNum = aClient.getPhonecode();
					MyTool.stuName = aClient.getName();
					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
				dialog.dismiss();
			 }
        })
        .setNegativeButton("取消", null)
        .show();
	}

	public void BTRequest() {
		// The query sends command BT, the SN value, the phone number as ID, AU as the 16-character
		// MD5 of "BT" + SN + phone number, PS as the MD5 of the password, and DC as the device.
		String urlString = MyTool.SWBaseURL + MyTool.kpath + "?CD=BT&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum + "&AU=" + MyTool.getMd5_16Bit_String("BT" + MyTool.SNData() + MyTool.phoneNum) + "&PS=" + MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		// The URL carries credential hashes, so only the device is logged
		Log.d(MyTool.TAG, "------------BTRequest DC=" + MyTool.deviceNum);
        client.addHeader("Content-Type", "text/html; charset=utf-8");
        client.post(getActivity(), urlString, null, loadDataHandler);
	}
	
	/**
	 * onStart shows the progress dialog; onFinish hides it and ends the pull-to-refresh animation
	 * whatever the outcome.
	 */
	JsonHttpResponseHandler loadDataHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			stopProgressDialog();
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject data) {
			super.onSuccess(data);
			Log.d(MyTool.TAG, "------------onSuccess" + data.toString());
			try {
				// result must be the string "true", and the new messages are processed only when
				// the text "value" appears somewhere in the serialized response.
				if ( data.getString("result").equals("true") ) {
					if ( data.toString().indexOf("value") != -1 ) {
						// The cache is reloaded first so that the new batch is added to the
						// stored, filtered messages.
						readListData();
						JSONArray currMesList = data.getJSONArray("value");
						// Walking backwards while inserting at index 0 keeps server order at the
						// top: for [A, B], B is inserted and then A, giving [A, B, older...]. Each
						// new message is marked unread, and an unknown MsgType is skipped.
						for ( int i = currMesList.length()-1; i >= 0; i-- ) {
							JSONObject allobj = currMesList.getJSONObject(i);
							allobj.put("isRead", false);			
							if (allobj.getInt("MsgType") == MyTool.WORKTYPE) {
								workList.add(0, allobj);
							} else if ( allobj.getInt("MsgType") == MyTool.NOTIFTYPE ) {
								notifList.add(0, allobj);
							} else if ( allobj.getInt("MsgType") == MyTool.TIMETYPE ) {
								timeList.add(0, allobj);
							}
						}
						writeDataToFile();
						refreshListData();
					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "通信失败,请重试.", 500).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			// Returns early once the fragment is detached, since there is no activity to show the
			// toast on.
			if (getActivity() == null) return;
			Toast.makeText(getActivity().getApplicationContext(), "网络出问题了,请重试.", 500).show();
		}
	};
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Log.d(MyTool.TAG, "-----------------onItemClick" + position);
		JSONObject contentObj = null;
		if ( whichButton == MyTool.WORKTYPE ) {
			contentObj = workList.get(position-1);
		} else if ( whichButton == MyTool.NOTIFTYPE ) {
			contentObj = notifList.get(position-1);
		} else if ( whichButton == MyTool.TIMETYPE ) {
			contentObj =  timeList.get(position-1);
		}
		try {
			contentObj.put("isRead", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Intent intent = new Intent(getActivity(), MessDetailActivity.class);
		try {
			intent.putExtra("mesTitle", contentObj.getString("MsgTitle"));
			intent.putExtra("mesTime", contentObj.getString("MsgTime"));
			intent.putExtra("mesDetail", contentObj.getString("Content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getActivity().startActivity(intent);
		
		adapter.notifyDataSetChanged();
		writeDataToFile();

	}


}
