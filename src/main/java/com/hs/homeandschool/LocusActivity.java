/*
 * Shows a device's position reported by the server on a Baidu map, in one of two modes picked by
 * the launching intent: a single latest fix (whichType 0) or one day's path (whichType 1).
 * onCreate sets up the map, buttons and mode, then fires locusRequest or pathRequest. Their JSON
 * handlers parse the coordinates, turn them into micro-degree GeoPoints and add marker overlays,
 * plus a polyline for paths. The refresh button and the DateChange picker callback re-issue the
 * same request. dateStr carries the chosen day into the path request, and justMove lets the path
 * handler ask the locus reply to only re-centre the map.
 */
package com.hs.homeandschool;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PoiOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hs.util.AdsView;
import com.hs.util.DateTimePickerDialog;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LocusActivity extends BaseActivity implements DateTimePickerDialog.DateAndTimeChangeListener
{
	MapView mMapView = null; 
	MapController mMapCon = null;
	LocationData locData = null;
	
	/**
	 * Stays true until the map has been centred once; a GPS fix, a drawn locus or a drawn path
	 * sets it false, so later GPS fixes do not pull the view away.
	 */
	boolean needMove = true;
	/**
	 * Latest GPS fix in degrees, written only by the location listener.
	 */
	double currLatitude = 0;  //纬度
	double currLongitude = 0; //经度
	
	private LocationManager locationManager = null;//位置管理
    private LocationListener locationListener = null;//位置监听 
    
    /**
     * Static, so one client is shared by every instance of this activity; requests are tagged with
     * the activity context so onDestroy can cancel just its own.
     */
    public static final AsyncHttpClient client = new AsyncHttpClient();
    
    /**
     * Read once from the intent extra, defaulting to 0; any other value sets no title, sends no
     * request and makes the refresh button do nothing.
     */
    int whichType; // 0 实时位置  1轨迹查询
    
    View timeView;
    TextView timeTextView;
    /**
     * Day in yyyy-MM-dd form, set to today only in path mode and sent as the "time" field of the
     * path request body.
     */
    String dateStr;
    
    /**
     * Last "value" array from a path reply; when a reply has no value it keeps the previous array,
     * or null.
     */
    JSONArray pathArray = null;
    
    /**
     * Set by the path handler when the day has no data and no position is cached; tells the locus
     * handler to clear overlays and re-centre without drawing a marker.
     */
    Boolean justMove = false;
    AdsView adsView;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // mBMapMan is held by BaseActivity; the Baidu SDK needs the manager initialised before the
        // layout holding the MapView is inflated, so this runs before setContentView.
        if (mBMapMan == null) 
        {
            mBMapMan = new BMapManager(getApplication());
            mBMapMan.init(null);
        }
        setContentView(R.layout.activity_locus);
        
        Button exitButton = (Button)findViewById(R.id.leftBtn);
        exitButton.setVisibility(Button.VISIBLE);
        exitButton.setOnClickListener(new Button.OnClickListener()
   	 	{ public void onClick(View v) { finish(); } });
        
        Button refreshButton = (Button)findViewById(R.id.rightBtn);
        refreshButton.setText("刷新");
        refreshButton.setVisibility(Button.VISIBLE);
        refreshButton.setOnClickListener(new Button.OnClickListener()
   	 	{ public void onClick(View v) { 
   	 		// Repeats the request for the current mode; in path mode it reuses whatever day
   	 		// dateStr holds.
   	 		if(whichType == 0)
   	 		{
   	 			locusRequest();
   	 		}
   	 		else if(whichType == 1)
   	 		{
   	 			pathRequest();
   	 		}
   	 	} });
        
        mMapView = (MapView)findViewById(R.id.bmapsView);
        mMapView.setBuiltInZoomControls(true);  
 
        mMapCon = mMapView.getController();
        mMapCon.setOverlookingGesturesEnabled(false);
        // Starting zoom only; moveTo and addPoiOverlay later switch to 18, and a drawn path to 16.
        mMapCon.setZoom(15);   
        mMapView.refresh();
        
        adsView = new AdsView();
        adsView.initAds(this,(FrameLayout) findViewById(R.id.ads_view));  
        
        
        
        whichType = getIntent().getIntExtra("whichType", 0);
        TextView title = (TextView)findViewById(R.id.titleView);
        
        if(whichType == 0)
        {
        	title.setText("位置查询");
        	locusRequest();
        }
        else if(whichType == 1)
        {
        	title.setText("轨迹查询");
        	timeView = findViewById(R.id.timeButton);
        	timeTextView = (TextView)findViewById(R.id.buttonText);
        	timeView.setVisibility(View.VISIBLE);
        	timeView.setOnClickListener(new Button.OnClickListener()
       	 	{ public void onClick(View v) 
       	 		{ 
       	 			// This activity is passed as the listener, so the chosen day comes back
       	 			// through DateChange.
       	 			new DateTimePickerDialog(LocusActivity.this,LocusActivity.this).dateTimePicKDialog(1);
       	 		} 
       	 	});
        	
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        	Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        	dateStr = formatter.format(curDate);
        	timeTextView.setText(dateStr);
        	
        	pathRequest();
        }
	}
	
	
	
	/**
	 * Registers for GPS fixes with a fresh LocationData at accuracy 0. Updates arrive at most
	 * every 60000 ms, or after a 100 m move.
	 */
	void locationManager_init()
    {
		locData = new LocationData();
		locData.accuracy = 0;
    	Log.d(MyTool.TAG,"---------------locationManager_init");
      
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); 
        
        // The listener must exist before requestLocationUpdates runs, since it is the object
        // passed there.
        locationListener_init();
      
        // 注册监听器   监听条件为：间隔1分钟 或者 距离变化超过100米时更新状态   
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000*60*1, 100, locationListener);
    }
	
	//创建位置监听器
    void locationListener_init()
    {
      // Status callbacks only log or toast. onLocationChanged copies each fix into
      // currLatitude/currLongitude and locData.
      locationListener = new LocationListener()
      {         
        @Override         
        public void onStatusChanged(String provider, int status, Bundle extras)
        {    
          if(status == LocationProvider.AVAILABLE)
          {    
            Log.d(MyTool.TAG,"当前GPS状态：可见的\n");    
         
          }   
          else if(status == LocationProvider.OUT_OF_SERVICE)
          {    
            Log.d(MyTool.TAG,"当前GPS状态：服务区外\n");    
         
          } 
          else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
          {    
            Log.d(MyTool.TAG,"当前GPS状态：暂停服务\n");   
          
          }    
        }         
        @Override         
        public void onProviderEnabled(String provider)
        {           
          Log.d(MyTool.TAG,"当前GPS状态：开启\n");    
        }         
        @Override         
        public void onProviderDisabled(String provider)
        {    
        	Toast.makeText(getApplicationContext(), "当前GPS位置不可用!", 500).show();
          Log.d(MyTool.TAG,"当前GPS状态：禁用\n");    
        }         
        @Override         
        public void onLocationChanged(Location location)
        {     
          Log.d(MyTool.TAG,"经度："+location.getLongitude()+"\n");   
          Log.d(MyTool.TAG,"纬度："+location.getLatitude()+"\n"); 
          currLatitude = location.getLatitude();
          currLongitude = location.getLongitude();
          
          locData.latitude  = location.getLatitude();
   		  locData.longitude = location.getLongitude();
		  mMapView.refresh();
          
          //如果定位到就不再执行
          if(needMove)
  		  {
        	  // Baidu GeoPoint takes integer micro-degrees, so a latitude of 39.915 becomes
        	  // 39915000; the cast truncates any digits beyond six places.
        	  mMapCon.animateTo(new GeoPoint((int) (locData.latitude* 1e6), (int) (locData.longitude *  1e6))); 
              needMove = false;
  		  }
        }    
    
      };
    }

    
 
    
    /**
     * Sends the PQ command as a POST with no body, with everything in the query string. AU is the
     * 16-character MD5 of the command, SN and phone number joined together, and PS is the MD5 of
     * the stored password.
     */
    public void locusRequest()
    {
    	String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=PQ&SN="+MyTool.SNData()+"&ID="+MyTool.phoneNum
    			+"&AU="+MyTool.getMd5_16Bit_String("PQ"+MyTool.SNData()+MyTool.phoneNum)
    			+"&PS="+MyTool.getMd5_16Bit_String(MyTool.userPsw)+"&DC="+MyTool.deviceNum;
    	// The regex replaces everything from "&PS=" up to the next & with ***, so the password
    	// hash is left out of the log.
    	Log.d(MyTool.TAG,"------------"+url.replaceAll("&PS=[^&]*", "&PS=***"));
    	client.addHeader("Content-Type", "text/html; charset=utf-8"); 
    	client.post(this, url , null,locusHandler);
    }

    JsonHttpResponseHandler locusHandler=new JsonHttpResponseHandler()
    { 
    	// onStart and onFinish wrap every request in the progress dialog, so it closes on both
    	// success and failure.
    	public void onStart()
        { startProgressDialog(getResources().getString(R.string.loading)); }
        public void onFinish()
        { stopProgressDialog(); }
  
        public void onSuccess(JSONObject response) 
        {
    	   super.onSuccess(response);
    	   Log.d(MyTool.TAG,"----------locus data" + response.toString());
    	   
    	   try
    	   {
	    	   // A missing "result" or "value" key throws JSONException. The catch below only
	    	   // prints it, so the map is left unchanged.
	    	   if(response.getString("result").equals("true"))
	    	   {
	    		   JSONObject valueObject = response.getJSONObject("value");
	    		   
	    		   // Both strings go through MyTool.filterLineData before parsing; a non-numeric
	    		   // result throws NumberFormatException, which the same catch absorbs.
	    		   double locusLat = Double.parseDouble(MyTool.filterLineData(valueObject.getString("lat")));//lat
	    		   double locusLng = Double.parseDouble(MyTool.filterLineData(valueObject.getString("lng")));//lng
	    		   
	    		   // A latitude of exactly 0 counts as no position: the cache is not updated and
	    		   // the justMove branch is skipped, yet a marker is still drawn at that point
	    		   // below.
	    		   if(locusLat != 0)
	    		   {
	    			   MyTool.lastLat = locusLat;
	    			   MyTool.lastLon = locusLng;
	    			   // The path handler asked only for re-centring, so overlays are cleared, the
	    			   // flag is reset and the method returns before any marker is added.
	    			   if(justMove)
	    			   {
	    				   mMapView.getOverlays().clear();
    					   mMapView.refresh();
	    				   moveTo(locusLat,locusLng);
	    				   justMove = false;
	    				   return;
	    			   }
	    		   }
	    		   
	    		   String locusTime = valueObject.getString("time");
	    			 
	    		   Log.d(MyTool.TAG,"-------------------lat"+locusLat+"lng"+locusLng);
	    		   
	    		   // moveTo centres at zoom 18, then addPoiOverlay animates to the same point and
	    		   // adds one more overlay on top of those already on the map.
	    		   moveTo(locusLat,locusLng);
	    		   addPoiOverlay(locusLat,locusLng,locusTime);

	    		   needMove = false;
	    	   }
	    	   else
	    	   {
	    		   Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
	    	   }
    	   }
    	   catch(Exception e)
    	   {
    		   e.printStackTrace() ;
    	   }
        }
        
        // Runs for network or parse failures; the progress dialog is still closed by onFinish.
        public void onFailure(Throwable e, JSONObject errorResponse) 
        { super.onFailure(e, errorResponse);  Log.d(MyTool.TAG,"------------onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show(); }
    };
    
    
    
    /**
     * Same query shape as locusRequest with command SQ, plus a JSON body {"time": dateStr} that
     * selects the day.
     */
    public void pathRequest()
    {
    	String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=SQ&SN="+MyTool.SNData()+"&ID="+MyTool.phoneNum
    			+"&AU="+MyTool.getMd5_16Bit_String("SQ"+MyTool.SNData()+MyTool.phoneNum)
    			+"&PS="+MyTool.getMd5_16Bit_String(MyTool.userPsw)+"&DC="+MyTool.deviceNum;
    	Log.d(MyTool.TAG,"------------"+url.replaceAll("&PS=[^&]*", "&PS=***"));
    	
    	JSONObject paramObject = new JSONObject();
    	
    	try 
    	{
			paramObject.put("time",dateStr);
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	
    	Log.d(MyTool.TAG,"------------paramMap "+paramObject.toString());
    	
    	// 以JSON文本作为请求体提交
    	ByteArrayEntity entity = new ByteArrayEntity(paramObject.toString().getBytes());  
    	  
    	client.addHeader("Content-Type", "text/html; charset=utf-8"); 
    	// The content-type argument is null; the Content-Type header added just above describes
    	// the body.
    	client.post(this, url,entity, null, pathHandler);
    }

    JsonHttpResponseHandler pathHandler=new JsonHttpResponseHandler()
    { 
    	public void onStart()
        { startProgressDialog(getResources().getString(R.string.loading)); }
        public void onFinish()
        { stopProgressDialog(); }
  
    	
        public void onSuccess(JSONObject response) 
        {
    	   super.onSuccess(response);
    	   Log.d(MyTool.TAG,"----------path data" + response.toString());
    	   
    	   try
    	   {
	    	   if(response.getString("result").equals("true"))
	    	   {
	    		   // Checks the serialized reply for the text "value" rather than testing for the
	    		   // key; getJSONArray then throws if value is not an array, which the catch below
	    		   // absorbs.
	    		   if(response.toString().indexOf("value") != -1)
	    		   {
	    			   pathArray = response.getJSONArray("value");
		    		   addPoiOverlayArray();
	    		   }
	    		   else
	    		   {
	    			   Toast.makeText(getApplicationContext(), "暂无数据.", 500).show();
    				   // No data for the day: re-centre on the last position a locus reply cached.
    				   // If none is cached, fetch one with justMove set, so that reply only
    				   // re-centres.
    				   if(MyTool.lastLat != 0)
    				   {
    					   mMapView.getOverlays().clear();
    					   mMapView.refresh();
    					   moveTo(MyTool.lastLat,MyTool.lastLon);
    				   }
    				   else
    				   {
    					   justMove = true;
    					   locusRequest();
    				   } 
	    		   }
	    		   Log.d(MyTool.TAG,"----------pathArray"+pathArray);
	    	   }
	    	   else
	    	   {
	    		   Toast.makeText(getApplicationContext(), "通信失败,请重试.", 500).show();
	    	   }
    	   }
    	   catch(Exception e)
    	   {
    		   e.printStackTrace() ;
    	   }
        }
  
        public void onFailure(Throwable e, JSONObject errorResponse) 
        { super.onFailure(e, errorResponse);  Log.d(MyTool.TAG,"------------onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show(); }
    };
    
    
    
    
    /**
     * Jumps without animation and forces zoom 18, whatever the user had zoomed to.
     */
    void moveTo(double latitude,double longitude)
    {
    	Log.d(MyTool.TAG,"---------------moveTo");
    	GeoPoint p =new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));  
	    mMapCon.setCenter(p);  
	    mMapCon.setZoom(18); 
    }
 
    
    /**
     * Builds a one-item PoiOverlay whose name field carries the time string, and animates the map
     * to it.
     */
    void addPoiOverlay(double latitude,double longitude,String time)
    {
    	MKPoiInfo newPoi = new MKPoiInfo();
        newPoi.name = time;
        GeoPoint geoPoint = new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
        newPoi.pt = geoPoint;
        mMapCon.animateTo(newPoi.pt); 
        mMapCon.setZoom(18); 
        
        PoiOverlay poiOverlay = new PoiOverlay(this, mMapView);
        ArrayList<MKPoiInfo> dataArray = new ArrayList<MKPoiInfo>();
        dataArray.add(newPoi);
        poiOverlay.setData(dataArray);
        
        mMapView.getOverlays().add(poiOverlay);
        mMapView.refresh();
    }


    
    /**
     * Builds one marker per path element in reply order. An element with a missing key is skipped
     * through the JSONException catch, but a NumberFormatException escapes to pathHandler's catch
     * and aborts the whole draw.
     */
    void addPoiOverlayArray()
    {
    	ArrayList<MKPoiInfo> dataArray = new ArrayList<MKPoiInfo>();
    	for(int i=0;i<pathArray.length();i++)
		{
			try 
			{
				JSONObject currObject = pathArray.getJSONObject(i);
				
				double locusLat = Double.parseDouble(MyTool.filterLineData(currObject.getString("lat")));//lat
	    		double locusLng = Double.parseDouble(MyTool.filterLineData(currObject.getString("lng")));//lng
	    		
	    		String locusTime = currObject.getString("time");
	    		
	    		MKPoiInfo newPoi = new MKPoiInfo();
	            newPoi.name = locusTime;

	            GeoPoint geoPoint = new GeoPoint((int)(locusLat * 1e6), (int)(locusLng * 1e6));
	            newPoi.pt = geoPoint;
	            
	            dataArray.add(newPoi);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
    	
    	PoiOverlay poiOverlay = new PoiOverlay(this, mMapView);
        poiOverlay.setData(dataArray);
        // Old markers and lines are cleared first, so only the current day's path remains.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(poiOverlay);
        mMapCon.setZoom(16); 
        // An empty array makes get(0) throw; pathHandler's catch absorbs it after the overlays
        // were cleared and before refresh runs.
        mMapCon.animateTo(dataArray.get(0).pt); 
        
        
        // Set false so a later GPS fix does not move the view off the drawn path.
        needMove = false;
        
        GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView);
        graphicsOverlay.setData(drawLine(dataArray));
        mMapView.getOverlays().add(graphicsOverlay);
        
        mMapView.refresh();
    }
    
    /**
     * Joins the marker points in array order into one opaque blue polyline, 3 wide; with two
     * points it draws a single segment.
     */
    public Graphic drawLine(ArrayList<MKPoiInfo> dataArray)
    {
    	/**
		 * 构建线
		 */
		Geometry lineGeometry = new Geometry();
		// 设置坐标
		GeoPoint[] linePoints = new GeoPoint[dataArray.size()];
		for(int i= 0;i<dataArray.size();i++)
		{
			linePoints[i]= dataArray.get(i).pt;
		}
		
		lineGeometry.setPolyLine(linePoints);
		// 设置样式
		Symbol lineSymbol = new Symbol();
		// Color is an inner class of Symbol, so it has to be created through a Symbol instance.
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 0;
		lineColor.green = 0;
		lineColor.blue = 255;
		lineColor.alpha = 255;
		lineSymbol.setLineSymbol(lineColor, 3);
		// 生成Graphic对象
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);

		
		return lineGraphic;
    }
    
    
    
    
    
    @Override
	public void DateChange(String dateTime) 
    {
		// Picking the same day again sends no request; dateStr is only set in path mode, so this
		// relies on the picker being reachable only there.
		if(!dateStr.equals(dateTime))
		{
			dateStr = dateTime;
			timeTextView.setText(dateStr);
			pathRequest();
		}
	}
    
    
   
    /**
     * The MapView needs the activity lifecycle forwarded to it to pause and resume its rendering.
     */
    @Override
    protected void onPause() 
    { mMapView.onPause(); super.onPause();}
    
    @Override
    protected void onResume()
    { mMapView.onResume(); super.onResume();}
   
    /**
     * Pending requests are cancelled (true allows interrupting them) before the map is destroyed,
     * so a late reply does not touch a destroyed view.
     */
    @Override
    protected void onDestroy()
    { client.cancelRequests(this, true); mMapView.destroy(); adsView.clearImageView(); super.onDestroy(); }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
         super.onSaveInstanceState(outState);
         // The map saves its own view state in the same bundle the activity restores from.
         mMapView.onSaveInstanceState(outState);
    }
 
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

}
