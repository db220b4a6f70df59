/*
 * Shows one row per message JSON object with its title, time and a color marker for its type. The
 * context must be an Activity, because inflation goes through Activity.getLayoutInflater.
 */
package com.hs.Adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hs.homeandschool.R;
import com.hs.util.MyTool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter{
	private Context mContext = null;
	/**
	 * Held by reference; getCount and getView read it directly, and setList swaps it out.
	 */
	private ArrayList<JSONObject> list = null;

	public MessageAdapter(Context context, ArrayList<JSONObject> modelList) {
		mContext = context;
		list = modelList;
	}
	
	public void setList(ArrayList<JSONObject> modelList) {
		list = modelList;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int pos) {
		return list.get(pos);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		if( null == convertView ) {
			Log.d(MyTool.TAG,"------------init MessageAdapter item");
			convertView = ((Activity) mContext).getLayoutInflater().inflate( R.layout.message_item, null);
		}
		
		JSONObject model = list.get(pos);
		ImageView mesImageView = (ImageView)convertView.findViewById( R.id.msgImageView);
		TextView msgContent = (TextView)convertView.findViewById(R.id.msgContent);
		TextView msgTime = (TextView)convertView.findViewById(R.id.msgTime);
		
		try {
			// A missing key stops the rest of the binding, so a recycled row can keep the previous
			// message's time or color.
			msgContent.setText(model.getString("MsgTitle"));
			msgTime.setText(model.getString("MsgTime"));
			int type = model.getInt("MsgType");
			// Work messages are green, time messages blue, notifications purple, and any other type gray.
			if(type == MyTool.WORKTYPE){
				mesImageView.setBackgroundResource(R.drawable.green);
			}else if(type == MyTool.TIMETYPE){
				mesImageView.setBackgroundResource(R.drawable.blue);
			}else if(type == MyTool.NOTIFTYPE){
				mesImageView.setBackgroundResource(R.drawable.purple);
			}else{
				mesImageView.setBackgroundResource(R.drawable.gray);
			}
			
			// A read message is marked gray whatever its type, overriding the color chosen above.
			boolean isRead = model.getBoolean("isRead");
			if(isRead){
				mesImageView.setBackgroundResource(R.drawable.gray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

}
