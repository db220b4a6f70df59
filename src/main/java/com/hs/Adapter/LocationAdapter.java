/*
 * Backs a location settings list whose row count and row kinds depend on MyTool.master and on
 * which fence ids appear in the JSON array. getItemViewType picks each row's kind, and getView
 * builds that kind, so both must agree on positions. Positions 0 to 2 are always text rows. For
 * master, positions 3 to 5 become fence checkboxes, or text when their id is absent. Otherwise
 * position 3 becomes the exit button, since exitCell and firERailCell share the value 3. Toggling
 * a checkbox reports that row's position as a string to the listener given at construction.
 */
package com.hs.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hs.homeandschool.LoginActivity;
import com.hs.homeandschool.R;
import com.hs.util.MyTool;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 功能：定位界面的辅助类。分类显示3种类型的数据，
 * 第一种类型：文本。
 * 第二种类型：CheckBox。电子围栏的开关，状态改变时通过 CheckChangeListener 回调
 * 第三种类型：Button。退出系统的按钮
 */
public class LocationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Context context;
	
	//如果是大人，则显示6行，如果是小孩，只显示4行
	private static final int firERailCell = 3;	//第一电子围栏
	/**
	 * Positions 3 to 5 map to fence ids "341", "342" and "343", which both getItemViewType and
	 * getView search for.
	 */
	private static final int secERailCell = 4;  //第二电子围栏
	private static final int thrERailCell = 5;  //第三电子围栏
	private static final int locCell = 0;       //位置信息查询
	private static final int pathCell = 1;		//轨迹信息查询
	private static final int realtimeCell = 2;  //实时定位查询
	private static final int exitCell = 3;      //退出系统按钮
	
	private static final int TEXTITEM = 0;
	private static final int CHECKBOXITEM = 1;
	private static final int BUTTONITEM = 2;
	/**
	 * Array of fence objects, each read for string "id" and int "enable"; it is replaced by
	 * setList.
	 */
	private JSONArray list;
	
	
	/**
	 * Called on every user toggle; a null listener would make any toggle throw.
	 */
	CheckChangeListener checkLis = null;
	
	//复选框状态改变时的回调
	public interface CheckChangeListener{
		void checkChange(String tag);
	}
	
	public LocationAdapter(Context context, JSONArray jsonArray,CheckChangeListener checkLis) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		list = jsonArray;
		this.checkLis = checkLis;
	}
	
	@Override
	public int getCount() {
		// With 4 rows, only position 3 can reach the button branch of getItemViewType; positions 4
		// and 5 appear only for master.
		return MyTool.master ? 6 : 4; 	//小孩只能看到前4行，大人能够看到全部的6行。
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
		// BUTTONITEM survives only when not master and position is 3; every other path returns
		// TEXTITEM or CHECKBOXITEM.
		int tp = BUTTONITEM;
		if(position == locCell || position == pathCell || position == realtimeCell)
			tp = TEXTITEM;
		else if(MyTool.master || position != exitCell){
			// Example: master, position 4, array holding an object with id "342" gives
			// CHECKBOXITEM; without it the loop ends and tp becomes TEXTITEM.
			try {
				if(position == firERailCell){
					for(int i=0;i<list.length();i++){
						if(list.getJSONObject(i).getString("id").equals("341")){		//如果这个json对象中有第一电子围栏
							return CHECKBOXITEM;
						}
					}
				}else if(position == secERailCell){
					for(int i=0;i<list.length();i++){
						if(list.getJSONObject(i).getString("id").equals("342")){		//如果这个json对象中有第二电子围栏
							return CHECKBOXITEM;
						}
					}
				}else if(position == thrERailCell){
					for(int i=0;i<list.length();i++){
						if(list.getJSONObject(i).getString("id").equals("343")){		//如果这个json对象中有第三电子围栏
							return CHECKBOXITEM;
						}
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tp = TEXTITEM;
		}
		return tp;
	};
	
	
	@Override
	public int getViewTypeCount() {
		// Must stay above the largest type value (BUTTONITEM = 2) so ListView recycles views only
		// within one type.
		return 3;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reusing getItemViewType means convertView, recycled per type, already has this row's
		// layout.
		int tp = getItemViewType(position);
		if(tp == TEXTITEM){
			if( convertView == null ){
				Log.d(MyTool.TAG,"-------------------init text_item");
				convertView = mInflater.inflate( R.layout.text_item, null);
				convertView.setTag("text_item");
			}
			TextView textView = (TextView)convertView.findViewById(R.id.textLabel);
			if(position == locCell){
				textView.setText("位置信息查询");
			}else if(position == pathCell){
				textView.setText("轨迹信息查询");
			}else if(position == realtimeCell){
				textView.setText("实时定位查询");
			}else if(position == firERailCell){
				textView.setText("第一电子围栏(未设置)");
			}else if(position == secERailCell){
				textView.setText("第二电子围栏(未设置)");
			}else if(position == thrERailCell){
				textView.setText("第三电子围栏(未设置)");
			}
			return convertView;
		}else if(tp == BUTTONITEM)  {
			
			if( convertView == null ){
				Log.d(MyTool.TAG,"-------------------init button_item");
				convertView = mInflater.inflate( R.layout.button_item, null);
			}
			Button button = (Button)convertView.findViewById( R.id.button);
			
			// The listener is re-attached on every bind; the position check means only the exit
			// row acts on clicks.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( position == exitCell   ){
						//退出系统按钮的位置
						new AlertDialog.
								Builder(context).
								setTitle("确定要退出吗?").
								setPositiveButton("确定", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clears the auto-login flag in the preferences file named
										// MyTool.TAG before returning to LoginActivity; the cast
										// below requires context to be an Activity.
										SharedPreferences loginInfo = context.getSharedPreferences(MyTool.TAG, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = loginInfo.edit();
										editor.putBoolean(MyTool.AUTOLOGINKEY, false);
										editor.commit();
										Intent intent = new Intent(context,LoginActivity.class);
										context.startActivity(intent);
										((Activity) context).finish();
									}
									
								}).
								setNegativeButton("取消", null).
								show();
					}
				}
			});
			
			button.setText("退出");
			
			return convertView ;
		} else if(tp == CHECKBOXITEM){
			viewHolder holder = null;
			if( convertView == null ){
				Log.d(MyTool.TAG,"-------------------init checkbox_item");
				convertView = mInflater.inflate( R.layout.checkbox_item, null);
				convertView.setTag("checkbox_item");
				holder = new viewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.textLabel);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkBox);
				// Replaces the string tag set just above; the view holder is what recycled views
				// are read back from.
				convertView.setTag(holder);
			}else{
				holder = (viewHolder) convertView.getTag();
			}
			
			// Removing the old listener first stops the setChecked calls below from reporting a
			// change the user did not make.
			holder.checkbox.setOnCheckedChangeListener( null );

			// Example: the second fence row passes "4" to checkChange.
			holder.checkbox.setTag(position+""); //设置复选按钮的tag是当前按钮的position
			
			if( position == firERailCell ){
				for(int i=0;i<list.length();i++){
					try {
						if(list.getJSONObject(i).getString("id").equals("341")){
							holder.textView.setText("第一电子围栏");
							// Any non-zero enable value shows as checked.
							if(list.getJSONObject(i).getInt("enable") == 0){
								holder.checkbox.setChecked(false);
							}else
								holder.checkbox.setChecked(true);
							// Only the first object with a matching id is used.
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if( position == secERailCell ){
				for(int i=0;i<list.length();i++){
					try {
						if(list.getJSONObject(i).getString("id").equals("342")){ 		//如果这个json对象中有第二电子围栏
							holder.textView.setText("第二电子围栏");
							if(list.getJSONObject(i).getInt("enable") == 0){
								holder.checkbox.setChecked(false);
							}else
								holder.checkbox.setChecked(true);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if( position == thrERailCell ){
				for(int i=0;i<list.length();i++){
					try {
						if(list.getJSONObject(i).getString("id").equals("343")){ 		//如果这个json对象中有第三电子围栏
							holder.textView.setText("第三电子围栏");
							if(list.getJSONObject(i).getInt("enable") == 0){
								holder.checkbox.setChecked(false);
							}else
								holder.checkbox.setChecked(true);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			//添加选中和没有选中的状态改变监听器，状态改变时把复选框的tag交给checkLis
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Reads the tag from the toggled button itself, so the reported position is
					// the one set at the latest bind.
					checkLis.checkChange(buttonView.getTag().toString());
				}
			});
			return convertView;
		}
		return null;
	}

	
	public class viewHolder{
		TextView textView;
		CheckBox checkbox;
	}
	
	public void setList(JSONArray newList) {
		// Does not refresh the view by itself; rows read the new array only when they are next
		// bound.
		list = newList;
	}

}
