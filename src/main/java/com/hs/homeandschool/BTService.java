/*
 * Polls a server in the background about once a minute and turns new messages into a status-bar
 * alert plus locally stored message lists. A Handler reposts heartbeatTask after every run, and
 * each run sends one async POST whose reply goes to loadDataHandler. When the reply holds a
 * non-empty "value" array, the handler shows the alert, reloads the three lists from their files,
 * prepends the new items by MsgType, and writes all three lists back. readListData must run before
 * the items are prepended, or the file contents would overwrite them. The lists and client are
 * static, so other classes see the same data.
 */
package com.hs.homeandschool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BTService extends Service{
	
	/**
	 * Shared by every request this service sends, so headers added to it stay for later requests.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Each list holds newest items first and mirrors a file named deviceNum plus "work", "notif"
	 * or "time".
	 */
	public static ArrayList<JSONObject> workList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> timeList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> notifList = new ArrayList<JSONObject>();
	/**
	 * Created with the service on its main thread, so heartbeatTask and its reposts run on the
	 * main looper.
	 */
	Handler handler = new Handler();
	
	private NotificationManager mNM;
	private Notification mNotification;
	private PendingIntent  pd;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initNotifiManager();
		// Starts the heartbeat once; after that the task reposts itself and only stop() ends the
		// chain.
		start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}
		
	/** 要执行的操作 */
    private Runnable heartbeatTask = new Runnable() {
        // The finally block reposts even when BTRequest throws, so one failure does not end
        // polling. 1*60*1000 is 60000 ms, counted from when the request is sent, because the post
        // is asynchronous.
        public void run() {
            try {
            	Log.d(MyTool.TAG,"心跳正常。。。");
            	BTRequest();
            } 
            catch(Exception e) {
            	Log.d(MyTool.TAG,"心跳异常。。。");
            } 
            finally {
            	//心跳频率1分钟
            	handler.postDelayed(heartbeatTask, 1*60*1000);
            }
        }
    };
    
    /** 开始执行心跳 */
    public void start() {
        // A zero delay runs the first poll on the next pass of the looper.
        handler.postDelayed(heartbeatTask, 0);
    }
    
    /** 结束心跳 */
    public void stop() {
    	// Drops the pending post, so the self-rescheduling chain stops.
    	handler.removeCallbacks(heartbeatTask);
    }
	
	/**
	 * Builds a single Notification that every alert reuses; showNotification only sets its time,
	 * view and intent.
	 */
	private void initNotifiManager() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		mNotification = new Notification();  
        mNotification.defaults |= Notification.DEFAULT_SOUND;  
        // 点击自动消失  
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;  
        mNotification.tickerText = "最新通知";  
        mNotification.icon = R.drawable.ic_launcher;  
	}
	
	private void showNotification() {
		Log.d(MyTool.TAG,"+++++++++++++++++show Notification");
		
		// NEW_TASK lets a Service start an activity; CLEAR_TOP brings an existing MainActivity to
		// the front instead of stacking a new one.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pd = PendingIntent.getActivity(this, 0, intent, 0);		
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.heartbeat_notification); 
		contentView.setImageViewResource(R.id.image_n, R.drawable.ic_launcher);  
	    contentView.setTextViewText(R.id.text_n, "有新消息了");
	    
	    mNotification.when = System.currentTimeMillis();  
	    mNotification.contentView=contentView;  
	    mNotification.contentIntent = pd;  
	    
	    // Because the id is fixed, each new alert replaces the previous one instead of adding
	    // another.
	    mNM.notify(110, mNotification);  
	}

	/**
	 * The query carries the command BT, SN, phone number and device number. AU is
	 * getMd5_16Bit_String over "BT" + SN + phone number, and PS is the same function over the
	 * stored password. No body is sent.
	 */
	public void BTRequest(){		
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=BT&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum
				+ "&AU=" + MyTool.getMd5_16Bit_String("BT" + MyTool.SNData() + MyTool.phoneNum) + "&PS="
				+ MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		// The regex blanks everything after PS= up to the next & so the password hash never
		// reaches the log.
		Log.d(MyTool.TAG,"------------"+url.replaceAll("&PS=[^&]*", "&PS=***"));
		client.addHeader("Content-Type", "text/html; charset=utf-8");
		client.post(BTService.this, url, null, loadDataHandler);
		
	}
		
	/**
	 * onStart and onFinish are empty, so a heartbeat shows no loading UI.
	 */
	JsonHttpResponseHandler loadDataHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
		}
		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG,"------------onSuccess"+response.toString());
			try {
				// A missing "result" key throws; the catch below then drops the whole response.
				if (response.getString("result").equals("true")){
					// This is a text search of the serialized reply. If "value" is not an array,
					// getJSONArray throws and the catch handles it.
					if (response.toString().indexOf("value")!=-1){
						JSONArray currMesList = response.getJSONArray("value");
						if (currMesList.length()>0){
							showNotification();
							// Replaces the in-memory lists with the file contents so new items are
							// prepended onto the saved history.
							readListData();
							//每条最新消息入队
							for (int i=currMesList.length()-1;i>=0;i--){
								JSONObject item = currMesList.getJSONObject(i);
								item.put("isRead", false);
								if (item.getInt("MsgType")==MyTool.WORKTYPE){
									workList.add(0,item);
									// A work item always sets whichMes. Notif and time items set
									// it only while it is still 0, so work wins, and between the
									// other two the first one processed wins. That is the one
									// later in the array.
									MyTool.whichMes = MyTool.WORKTYPE;
								} else if (item.getInt("MsgType")==MyTool.NOTIFTYPE){
									notifList.add(0,item);
									if (MyTool.whichMes==0){
										MyTool.whichMes = MyTool.NOTIFTYPE;
									}
								} else if (item.getInt("MsgType")==MyTool.TIMETYPE){
									timeList.add(0,item);
									if (MyTool.whichMes==0){
										MyTool.whichMes = MyTool.TIMETYPE;
									}
								}
							}
							//各list写入目录
							writeDataToFile();
						}
					}
				}
			} catch (Exception e) {
				// An exception mid-loop leaves earlier items in memory, but nothing is written to
				// the files.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG,"------------onFailure");

		}
	};

	/**
	 * Clears all three lists first, then fills them in file order. If the work file fails to read
	 * or parse, the exception skips the rest, leaving notif and time empty as well.
	 */
	public void readListData(){
		try {
			workList.clear();
			notifList.clear();
			timeList.clear();
			JSONArray currWorkList = new JSONArray(MyTool.readFileSdcardFile(MyTool.deviceNum+"work"));
			for (int i = 0;i<currWorkList.length();i++){
				JSONObject item = currWorkList.getJSONObject(i);
				workList.add(item);
			}
			
			JSONArray currNotifList = new JSONArray(MyTool.readFileSdcardFile(MyTool.deviceNum+"notif"));
			for (int i = 0;i<currNotifList.length();i++){
				JSONObject item = currNotifList.getJSONObject(i);
				notifList.add(item);
			}
			
			JSONArray currTimeList = new JSONArray(MyTool.readFileSdcardFile(MyTool.deviceNum+"time"));
			for (int i = 0;i<currTimeList.length();i++){
				JSONObject item = currTimeList.getJSONObject(i);
				timeList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//各list写入目录
	void writeDataToFile(){
		JSONArray currWorkList = new JSONArray();
		for (int i = 0;i<workList.size();i++){
			JSONObject item = workList.get(i);
			currWorkList.put(item);
		}
		
		JSONArray currNotifList = new JSONArray();
		for (int i = 0;i<notifList.size();i++){
			JSONObject item = notifList.get(i);
			currNotifList.put(item);
		}
		
		JSONArray currTimeList = new JSONArray();
		for (int i = 0;i<timeList.size();i++){
			JSONObject item = timeList.get(i);
			currTimeList.put(item);
		}
		try {
			MyTool.writeFileSdcardFile(MyTool.deviceNum+"work",currWorkList.toString());
			MyTool.writeFileSdcardFile(MyTool.deviceNum+"notif",currNotifList.toString());
			MyTool.writeFileSdcardFile(MyTool.deviceNum+"time",currTimeList.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(MyTool.TAG,"---------currWorkList--"+currWorkList);
		Log.d(MyTool.TAG,"----------currNotifList-"+currNotifList);
		Log.d(MyTool.TAG,"----------currTimeList-"+currTimeList);
	}
}
