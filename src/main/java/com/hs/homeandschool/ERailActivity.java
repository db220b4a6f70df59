/*
 * Lets the user set or delete one circular geofence on a Baidu map, where the circle's centre is
 * the map centre and its radius is half the visible latitude span converted to metres. onCreate
 * reads the fence id, centre and radius from the launching intent. An existing fence (non-zero
 * latitude) is shown zoomed to fit its radius; otherwise the map centres on the cached device
 * position, or fetches one from the server first if none is cached. Map move and animation
 * callbacks keep centre and radius in step with the screen, and save and delete both post through
 * editERailRequest, with the dele flag choosing the body.
 */
package com.hs.homeandschool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ERailActivity extends BaseActivity 
{
	/**
	 * Degrees of latitude per metre; regionToDistance divides by it, so a visible span of 0.01796
	 * degrees gives 0.01796/2/0.00000898 = 1000 m.
	 */
	static final double DEGREE = 0.00000898;
	
	MapView mMapView = null;
	MapController mMapCon = null;
	LocationData locData = null;
	boolean needMove = true;
	/**
	 * Shared by every instance of this activity; both requests add a Content-Type header to it
	 * before posting.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	double currLatitude = 0;
	double currLongitude = 0;
	/**
	 * Fence centre in degrees and radius in metres; filled from the intent, overwritten by
	 * regionToDistance after map moves, and posted as param1.
	 */
	double poLatitude = 0;
	double poLongitude = 0;
	int locDistance = 0;
	/**
	 * Fence id from the caller; it picks the title and is sent as rclmode.
	 */
	String whichOne = "";
	/**
	 * True only while a delete request is pending; erailHandler.onFinish resets it.
	 */
	boolean dele;
	TextView timeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // mBMapMan comes from BaseActivity and is initialised only once, before setContentView
	    // inflates the layout holding the MapView.
	    if (mBMapMan == null) 
	    {
	        mBMapMan = new BMapManager(getApplication());
	        mBMapMan.init(null);
	    }
	    setContentView(R.layout.activity_erail);
	    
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
	    
	    Button saveButton = (Button) findViewById(R.id.saveButton);
	    saveButton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v)
			{
				// Clears the delete flag and recomputes centre and radius from the current view,
				// so the posted values match the screen even if no move callback has fired.
				dele = false;
				regionToDistance();
				editERailRequest();
			}
		});
	    
        mMapView = (MapView) findViewById(R.id.bmapsView);
        mMapView.setBuiltInZoomControls(true);
        
        mMapCon = mMapView.getController();
        mMapCon.setOverlookingGesturesEnabled(false);
		mMapCon.setZoom(16);
		mMapView.refresh();
		
		Intent intent = getIntent();
		whichOne = intent.getStringExtra("id");
		// A latitude of 0 is treated below as "no fence yet".
		poLatitude = intent.getDoubleExtra("lat", 0f);
		poLongitude = intent.getDoubleExtra("lng", 0f);
		locDistance = intent.getIntExtra("radius", 0);
		TextView title = (TextView)findViewById(R.id.titleView);
		if(whichOne.equals("341"))
			title.setText("第一围栏设置");
		else if(whichOne.equals("342"))
			title.setText("第二围栏设置");
		else if(whichOne.equals("343"))
			title.setText("第三围栏设置");
			
		Log.d(MyTool.TAG,"-----------id "+whichOne+"polat"+poLatitude+"polong"+poLongitude+"locDis"+locDistance);
		timeView = (TextView)findViewById(R.id.timeView);
		// Existing fence: offer delete and fit the view to its stored radius.
		if(poLatitude != 0)
		{
			Button deleButton = (Button) findViewById(R.id.rightBtn);
			deleButton.setText("删除");
			deleButton.setVisibility(View.VISIBLE);
			deleButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					editERailMethod();
				}
			});
			
			needMove = false;
			distanceToRegion();
		}
		else
		{
			// A lastLat of 0 means no cached position; locusRequest fetches one, and its handler
			// calls moveToLastLoc.
			if(MyTool.lastLat!= 0)
				moveToLastLoc();
			else
				locusRequest();
		}
		mMapView.regMapViewListener(mBMapMan, mMapListener);
	}
	
	/**
	 * Converts the stored degrees to micro-degrees for GeoPoint (23.1 becomes 23100000), and picks
	 * the zoom level from the radius through MyTool.baiduLevel.
	 */
	void distanceToRegion()
	{
		GeoPoint point = new GeoPoint((int)(poLatitude*1E6), (int)(poLongitude*1E6));
		mMapCon.setZoom(MyTool.baiduLevel(locDistance));
		mMapCon.setCenter(point);
		mMapView.refresh();
		timeView.setText("中心经纬度("+poLongitude+","+poLatitude+") 半径为"+locDistance+"米");
	}
	
	/**
	 * Inverse of distanceToRegion: reads the centre back from micro-degrees and derives the radius
	 * from the current latitude span.
	 */
	void regionToDistance()
	{
		GeoPoint curPoint = mMapView.getMapCenter();
		poLatitude = curPoint.getLatitudeE6()/1E6;
		poLongitude = curPoint.getLongitudeE6()/1E6;
		double latSpan = mMapView.getLatitudeSpan()/1E6;
		// radius in metres: half the visible latitude span divided by degrees per metre
		locDistance = (int) ( latSpan/2/DEGREE);
		timeView.setText("中心经纬度("+poLongitude+","+poLatitude+") 半径为"+locDistance+"米");
	}
	
	/**
	 * Keeps the current zoom and shows a fixed 1010 m radius in the text; poLatitude and
	 * poLongitude are not changed here.
	 */
	void moveToLastLoc()
	{
		GeoPoint point = new GeoPoint((int)(MyTool.lastLat*1E6), (int)(MyTool.lastLon*1E6));
		mMapCon.setCenter(point);
		mMapView.refresh();
		timeView.setText("中心经纬度("+(float)(MyTool.lastLon)+","+(float)(MyTool.lastLat)+") 半径为1010米");
	}
	
	/**
	 * Only move-finish and animation-finish recompute the fence; the other callbacks are empty.
	 */
	MKMapViewListener mMapListener = new MKMapViewListener() 
	{
		@Override
		public void onMapMoveFinish() 
		{
			regionToDistance();
		}

		@Override
		public void onMapAnimationFinish() 
		{
			regionToDistance();
		}
		
		/**
		 * 在此处理地图载完成事件
		 */
		@Override
		public void onMapLoadFinish() 
		{
			
		}
		
		/**
		 * 点击地图上已有的标注物时，回调此函数
		 * @param mapPoiInfo 标注物信息
		 */
		@Override
		public void onClickMapPoi(MapPoi mapPoiInfo) 
		{
			
		}

		@Override
		public void onGetCurrentMap(Bitmap b) 
		{
			
		}
	};
	
	/**
	 * Delete reuses the save request, with dele set so empty parameters are sent.
	 */
	public void editERailMethod()
	{
		dele = true;
		editERailRequest();
	}
	
	/**
	 * Query string carries the command code, serial, phone and device, plus two MD5 values: AU
	 * over "RC"+serial+phone and PS over the password. The JSON body holds rclmode, and param1 as
	 * "lng,lat,radius" (113.2, 23.1 and 500 give "113.2,23.1,500") with param2 set to 1. On
	 * delete, param1 and param2 are empty strings.
	 */
	public void editERailRequest()
	{
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD="+MyTool.CDRC+"&SN="+MyTool.SNData()+"&ID="+MyTool.phoneNum+
				"&AU="+MyTool.getMd5_16Bit_String("RC"+MyTool.SNData()+MyTool.phoneNum)+
				"&PS="+MyTool.getMd5_16Bit_String(MyTool.userPsw)+
				"&DC="+MyTool.deviceNum;
		// Logs the URL only up to "&PS=", so the password hash stays out of the log.
		Log.d(MyTool.TAG,"------------"+url.substring(0, url.indexOf("&PS=")));
		
		JSONObject paramObject = new JSONObject();
		try 
		{
			paramObject.put("rclmode", whichOne);
			
			if(dele)
			{
				paramObject.put("param1", "");
				paramObject.put("param2", "");
			}
			else
			{
				String lng = poLongitude+","+poLatitude+","+locDistance;
				paramObject.put("param1", lng);
				paramObject.put("param2", 1);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}			
		// The body is encoded with the platform default charset.
		ByteArrayEntity entity = new ByteArrayEntity(paramObject.toString().getBytes());//设置json object

		client.addHeader("Content-Type", "text/html; charset=utf-8");
		client.post(this, url, entity, null, erailHandler);//以JSON文本作为请求体
	}
	
	/**
	 * A result of "true" sets MyTool.update and closes the screen; any other result, or a network
	 * failure, shows a toast and keeps the screen open.
	 */
	JsonHttpResponseHandler erailHandler = new JsonHttpResponseHandler()
	{
		@Override
        public void onStart()
		{
			startProgressDialog(getResources().getString(R.string.loading));
		}
		
		@Override
        public void onFinish()
		{
			// Resetting here means a later save is never sent as a delete.
			dele = false;
			stopProgressDialog();
		}
		
		@Override
        public void onSuccess(JSONObject response)
		{
			super.onSuccess(response);
			Log.d(MyTool.TAG,"----------locus data"+response.toString());

			try 
			{
				String result = response.getString("result");
				if(result.equals("true"))
				{
					MyTool.update = true;
					Toast.makeText(getApplicationContext(), "操作成功!", 500).show();
					finish();
				}
				else
				{
					
					Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable e,JSONObject errorResponse)
		{
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG,"------------onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show();
			
		}
	};
	
	/**
	 * Asks for the device's last position, with AU built from the "PQ" prefix and no request body.
	 */
	public void locusRequest()
	{
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD="+MyTool.CDLocQuery+"&SN="+MyTool.SNData()+"&ID="+MyTool.phoneNum+
				"&AU="+MyTool.getMd5_16Bit_String("PQ"+MyTool.SNData()+MyTool.phoneNum)+
				"&PS="+MyTool.getMd5_16Bit_String(MyTool.userPsw)+
				"&DC="+MyTool.deviceNum;
		Log.d(MyTool.TAG,"------------"+url.substring(0, url.indexOf("&PS=")));
		client.addHeader("Content-Type", "text/html; charset=utf-8");
		client.post(this, url, null, locusHandler);
	}
	
	/**
	 * On success, reads value.lat and value.lng through MyTool.filterLineData. It caches and
	 * centres on them only when the latitude is non-zero. Missing keys or unparsable numbers are
	 * caught and only logged.
	 */
	JsonHttpResponseHandler locusHandler = new JsonHttpResponseHandler()
	{
		@Override
        public void onStart()
		{
			startProgressDialog(getResources().getString(R.string.loading));
		}
		
		@Override
        public void onFinish()
		{
			stopProgressDialog();
		}
		
		@Override
        public void onSuccess(JSONObject response)
		{
			super.onSuccess(response);
			Log.d(MyTool.TAG,"----------locus data"+response.toString());

			try 
			{
				String result = response.getString("result");
				if(result.equals("true"))
				{
					JSONObject valueObject = response.getJSONObject("value");
					String lat = valueObject.getString("lat");			
					lat = MyTool.filterLineData(lat);
					double doubleLat = Double.parseDouble(lat);
					String lng = valueObject.getString("lng");
					lng = MyTool.filterLineData(lng);
					double doubleLng = Double.parseDouble(lng);
					
					if(doubleLat != 0)
					{
						MyTool.lastLat = doubleLat;
						MyTool.lastLon = doubleLng;
						moveToLastLoc();
					}		
				}
				else
				{
					
					Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable e,JSONObject errorResponse)
		{
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG,"------------onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show();
			
		}
	};
	   
	/**
	 * Forward each lifecycle step to the MapView, as the Baidu map SDK requires.
	 */
	@Override
    protected void onPause() 
	{
        mMapView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        mMapView.onResume();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() 
    {
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
}
