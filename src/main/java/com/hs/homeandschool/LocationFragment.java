/*
 * Shows a device's location features as a list, loads the device's electronic-fence settings from
 * the server, and sends fence-toggle and real-time-location commands. deviceConfigRequest fills
 * the shared list field with the "e_rail" array from the reply. loadDataHandler then hands that
 * array to the adapter. List taps open the track screen or a fence screen, or send a real-time
 * request. Adapter check changes go through checkChange to setERailRequest. When that request
 * succeeds, the config is fetched again so the switches show the new enable state.
 */
package com.hs.homeandschool;

import android.app.AlertDialog;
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

import com.hs.Adapter.LocationAdapter;
import com.hs.util.AdsView;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,LocationAdapter.CheckChangeListener {

	/**
	 * One static client is shared by every instance and every request here, so each request
	 * re-adds its Content-Type header on it before posting.
	 */
	public final static AsyncHttpClient client = new AsyncHttpClient(); 
	AdsView adsView;
	private ListView listView = null;
	public LocationAdapter adapter = null;
	/**
	 * Holds the fence entries, each read by "id", "lat", "lng", "radius" and "enable". Starts
	 * empty and is replaced, not mutated, by loadDataHandler, so the adapter must be given the new
	 * reference again.
	 */
	private JSONArray list = new JSONArray();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Fetches the config as soon as the fragment is created, before any view exists.
		deviceConfigRequest();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// MyTool.update is a process-wide flag; the config is refetched once, then the flag is
		// cleared so later resumes skip the request.
		if(MyTool.update){
			deviceConfigRequest();
			MyTool.update = false;
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_location, null);

		TextView titleView = (TextView) rootView.findViewById(R.id.titleView);
		// Falls back to the device number when the student name is empty.
		if(MyTool.stuName.length()!=0){
			titleView.setText(MyTool.stuName);	
		}else{
			titleView.setText(MyTool.deviceNum);
		}
		Button refreshBtn = (Button) rootView
				.findViewById(R.id.rightBtn);
		refreshBtn.setVisibility(View.VISIBLE);
		refreshBtn.setText("刷新");
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deviceConfigRequest();
			}
		});

		listView = (ListView) rootView.findViewById(R.id.listView);
		// The adapter gets this fragment as its CheckChangeListener, so switch changes come back
		// through checkChange.
		adapter = new LocationAdapter(getActivity(), list,LocationFragment.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		adsView = new AdsView();
		adsView.initAds(getActivity(),
				(FrameLayout) rootView
						.findViewById(R.id.ads_view));

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
	  super.onDestroyView();
	  // adsView is created in onCreateView, so this relies on that having run for the same view.
	  adsView.clearImageView();
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(MyTool.TAG, "---------------position:" + position + "id:" + id);
		// Rows map by position: rows 0 and 1 open LocusActivity with whichType 0 or 1, row 2 sends
		// the real-time request, and rows 3 to 5 open fence ids "341", "342" and "343". Any other
		// position does nothing.
		if( position == 0){
			Intent intent = new Intent(getActivity(),LocusActivity.class);
			intent.putExtra("whichType", 0);
			startActivity(intent);
		}else if(position == 1){
			Intent intent = new Intent(getActivity(),LocusActivity.class);
			intent.putExtra("whichType", 1);
			startActivity(intent);
		}
		else if(position == 2){
			Log.d(MyTool.TAG, "------------realtimerequest");
			realtimeRequest();
		}
		else if(position == 3){
			erailActit("341");
		}
		else if(position == 4){
			erailActit("342");
		}
		else if(position == 5){
			erailActit("343");
		}

	}

  /**
   * Opens ERailActivity for one fence id, adding its lat, lng and radius from the first list entry
   * whose "id" matches.
   */
  public void erailActit(String whichOne){
  	
  	
	//获取电子围栏的位置和半径
	Intent eracIntent = new Intent(getActivity(),ERailActivity.class);
	eracIntent.putExtra("id", whichOne);
	// If no entry matches or the list is still empty, the intent carries only "id". An entry that
	// throws JSONException is skipped and the search goes on.
	for(int b = 0;b < list.length();b++){
		try {
			if(list.getJSONObject(b).getString("id").equals(whichOne)){
			     double poLatitude = list.getJSONObject(b).getDouble("lat");
				 double poLongitude =  list.getJSONObject(b).getDouble("lng");
				 int locDistance =list.getJSONObject(b).getInt("radius");
				 eracIntent.putExtra("lat", poLatitude);
				 eracIntent.putExtra("lng", poLongitude);
				 eracIntent.putExtra("radius", locDistance);
				 Log.d(MyTool.TAG,"----------- form id "+whichOne +"polat"+poLatitude+"polong"+poLongitude+"locDis"+locDistance);
				 break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	startActivity(eracIntent);
  	
  }

	/**
	 * 控制各个功能的开关
	 */
	@Override
	public void checkChange(String checkNum) {
		// Switch numbers "3", "4" and "5" map to the same fence ids as list rows 3 to 5; any other
		// value sends nothing and is only logged.
		if(checkNum.equals("3")){
			setERailRequest("341");
		}else if(checkNum.equals("4")){
			setERailRequest("342");
		}else if(checkNum.equals("5")){
			setERailRequest("343");
		}
		
		Log.d(MyTool.TAG, "---------------checkClick:" + checkNum);
	}
    
	public void deviceConfigRequest(){
		// The AU value is the 16-character MD5 string of "CQ" + SNData() + phoneNum, and PS is the
		// same hash of the stored password. The "RC" requests below build AU the same way with
		// "RC" instead.
		String SNId ="CQ"+MyTool.SNData()+MyTool.phoneNum;
		String MD5String = MyTool.getMd5_16Bit_String(SNId);
		String passwordMd5 = MyTool.getMd5_16Bit_String(MyTool.userPsw);
		String urlPrefix = MyTool.SWBaseURL + MyTool.kpath + "?CD=CQ&SN=";
		String base = MyTool.SNData()+"&ID="+MyTool.phoneNum+"&AU="+MD5String+"&PS="+passwordMd5+"&DC="+MyTool.deviceNum;
		String resultString = urlPrefix+base;
		Log.d(MyTool.TAG, "------------deviceConfigRequest");
		client.addHeader("Content-Type", "text/html; charset=utf-8");
		// Posts with no body; all parameters ride in the query string.
		client.post(getActivity(), resultString, null,loadDataHandler);
    }
/**
 * Sends an "RC" command that flips one fence's enable state and resends its stored position and
 * radius.
 */
public void setERailRequest(String whichType){
		
		String SNID = "RC"+MyTool.SNData()+MyTool.phoneNum;
    	String MD5String = MyTool.getMd5_16Bit_String(SNID);
    	String passwordMd5 = MyTool.getMd5_16Bit_String(MyTool.userPsw);
        String erailRequestString = MyTool.SWBaseURL + MyTool.kpath + "?CD=RC&SN="+MyTool.SNData()
    			+"&ID="+MyTool.phoneNum+"&AU="+MD5String+"&PS="+passwordMd5+"&DC="+MyTool.deviceNum;
 	    Log.d(MyTool.TAG, "------------setERailRequest");	
 	    
 	  //{rclmode:模式ID;param1:经度,纬度,半径;param2:启动标志}
 	  JSONObject postData = new JSONObject();
 	  try {
			postData.put("rclmode", whichType);
	  } catch (JSONException e1) {
			e1.printStackTrace();
	  }
 	  for(int j = 0;j<list.length();j++){
	 	try {
			// Only the first matching entry is used. If no entry matches, the body holds only
			// "rclmode".
			if(list.getJSONObject(j).getString("id").equals(whichType)){
				int onorOff ;
				// Inverts the current state: enable 0 sends param2 1, and any other value sends 0.
				if(list.getJSONObject(j).getInt("enable") == 0){
					onorOff  = 1;
				}else{
					onorOff  = 0;
				}
				double poLatitude = list.getJSONObject(j).getDouble("lat");
				double poLongitude =  list.getJSONObject(j).getDouble("lng");
				int locDistance =list.getJSONObject(j).getInt("radius");
				// Longitude comes first, as the format comment above says. For example, lng 106.5,
				// lat 29.5 and radius 500 give "106.5,29.5,500".
				postData.put("param1", poLongitude+","+poLatitude+","+locDistance);
				postData.put("param2", onorOff);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	  } 
 	  	Log.d(MyTool.TAG, "------------set erail request "+postData.toString());
		// The body is the JSON text encoded as bytes with the platform default charset.
		ByteArrayEntity entity = new ByteArrayEntity(postData.toString().getBytes());  
		client.addHeader("Content-Type", "text/html; charset=utf-8");
		client.post(getActivity(),erailRequestString,entity, null, erailHandler);
 	 
    }
    public void realtimeRequest(){
		String SNID ="RC"+MyTool.SNData()+MyTool.phoneNum;
		String MD5String = MyTool.getMd5_16Bit_String(SNID);
		String urlPrefix = MyTool.SWBaseURL + MyTool.kpath + "?CD=RC&SN=";
		String passwordMd5 = MyTool.getMd5_16Bit_String(MyTool.userPsw);
		String base = MyTool.SNData()+"&ID="+MyTool.phoneNum+"&AU="+MD5String+"&PS="+passwordMd5+"&DC="+MyTool.deviceNum;
		String resultString = urlPrefix+base;
		Log.d(MyTool.TAG, "------------realtimeRequest");
		//{rclmode:模式ID;param1:经度,纬度,半径;param2:启动标志}
		JSONObject postData = new JSONObject();
		try {
			// Mode "10" with empty params asks for a real-time position.
			postData.put("rclmode", "10");
			postData.put("param1", "");
			postData.put("param2", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = new ByteArrayEntity(postData.toString().getBytes());  
		client.addHeader("Content-Type", "text/html; charset=utf-8");
	    client.post(getActivity(),resultString,entity, null, realHandler);
    }
	/**
	 * Shared by every deviceConfigRequest call; it shows a progress dialog while the request runs
	 * and rebinds the adapter when it ends.
	 */
	JsonHttpResponseHandler loadDataHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {

			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {

			stopProgressDialog();
			// Runs after success or failure. On failure the previous list is bound again
			// unchanged.
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG, "----------device confi" + response.toString());
			try {

				if (response.getString("result").equals("true")) {
					// "value" is a string holding a JSON array. Only the first element's "e_rail"
					// array is kept.
					String value = response.getString("value");
					
					JSONArray allData = new JSONArray(value);
					JSONObject res = allData.getJSONObject(0);
					 list = res.getJSONArray("e_rail");
					Log.d(MyTool.TAG,"----------e_rail list"+list.toString());
				} else {

					// Any "result" other than "true" shows a retry toast and leaves list as it
					// was. A missing key throws, and the catch below logs it.
					Toast.makeText(getActivity().getApplicationContext(),
							"通信失败,请重试.", 500).show();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {

			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			// After the fragment is detached there is no Activity to show a toast in, so the error
			// is only logged.
			if (getActivity() == null) return;
			Toast.makeText(getActivity().getApplicationContext(),
					"网络出问题了,请重试.", 500).show();
		}
	};
	JsonHttpResponseHandler erailHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {

			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {

			stopProgressDialog();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG, "----------device confi" + response.toString());
			try {

				if (response.getString("result").equals("true")) {
					Toast.makeText(getActivity().getApplicationContext(),
							"操作成功", 500).show();
					// Refetches the config so the list and switches reflect the new enable state.
					deviceConfigRequest();
					
				} else {

					Toast.makeText(getActivity().getApplicationContext(),
							"通信失败,请重试.", 500).show();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {

			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			if (getActivity() == null) return;
			Toast.makeText(getActivity().getApplicationContext(),
					"网络出问题了,请重试.", 500).show();
		}
	};
	
	JsonHttpResponseHandler realHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {

			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {

			stopProgressDialog();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG, "----------realtime data" + response.toString());
			try {

				if (response.getString("result").equals("true")) {
					// On success the command is only accepted; the dialog tells the user to look
					// for the result in notifications about five minutes later.
					new AlertDialog.Builder(getActivity()).setTitle("")
					.setMessage("实时定位查询命令已经执行，请过5分钟后在通知消息里面查看。").setPositiveButton("确定",null).show();

				} else {

					Toast.makeText(getActivity().getApplicationContext(),
							"通信失败,请重试.", 500).show();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {

			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			if (getActivity() == null) return;
			Toast.makeText(getActivity().getApplicationContext(),
					"网络出问题了,请重试.", 500).show();
		}
	};
}
