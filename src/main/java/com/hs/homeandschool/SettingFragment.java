/*
 * Shows and edits one device's settings (student name, master key, three family numbers) in a
 * fixed ten-row list, with rows that open the whitelist and password screens, a save button and a
 * logout button. On creation and on each refresh tap, deviceConfigRequest posts a CQ query, and
 * loadDataHandler copies the reply into the string fields before refreshing the adapter, whose
 * getView reads those same fields. Edit dialogs change only the local fields. Save sends them as a
 * JSON body in a TC request, and a successful reply triggers a fresh CQ query so the list then
 * shows what the server stored.
 */
package com.hs.homeandschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.util.AdsView;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class SettingFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	/**
	 * View-type ids returned by getItemViewType. They must stay 0, 1 and 2 because ListView
	 * requires each type to be below getViewTypeCount().
	 */
	private static final int TEXTITEM = 0;
	private static final int FIELDITEM = 1;
	private static final int BUTTONITEM = 2;

	/**
	 * Fixed row positions; the list always has exactly these ten rows, so getCount returns
	 * LOGOUTSEC + 1 and each switch on position compares against these values.
	 */
	private static final int NAMECELL = 0;
	private static final int MASTERKEY = 1;
	private static final int FIRKEY = 2;
	private static final int SECKEY = 3;
	private static final int THRKEY = 4;
	private static final int SAVEKEY = 5;
	private static final int WHITELISTSEC = 6;
	private static final int DEVICEPSWSEC = 7;
	private static final int MOBEPSWSEC = 8;
	private static final int LOGOUTSEC = 9;

    /**
     * Form state shared by getView, the edit dialog, the save request and the load handler; all
     * strings start empty until the first CQ reply fills them.
     */
    SettingListAdapter adapter = null;
    private ListView listView = null;
    String nameStr = "";
    String masterKey = "";
    String firKeyStr = "" ;
    String secKeyStr = "";
    String thrKeyStr = "";
    
    AdsView adsView;
    
    /**
     * The query starts here, before onCreateView has built the list, so its reply may arrive
     * before or after the adapter exists.
     */
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		//小孩信息获取
		deviceConfigRequest();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_setting, null);
		
		//标题栏
		TextView title = (TextView)rootView.findViewById(R.id.titleView);
		// Falls back to the device number when no student name is known, for example when stuName
		// is "".
		if(MyTool.stuName.length()!=0){
			title.setText(MyTool.stuName);
		}else{
			title.setText(MyTool.deviceNum);
		}
		
		
		//标题栏刷新按钮
	    Button updateButton =(Button) rootView.findViewById(R.id.rightBtn);
	    updateButton.setVisibility(View.VISIBLE);
	    updateButton.setText("刷新");
	    updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceConfigRequest();
			}
		});
	    
	    //广告
		adsView = new AdsView();
		adsView.initAds(getActivity(), (FrameLayout)rootView.findViewById(R.id.ads_view));
		
		//列表 
		listView = (ListView)rootView.findViewById(R.id.listView);
        adapter = new SettingListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		return rootView;
	}
	
	// 广告
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
		//广告
	    adsView.clearImageView();
	}

	//____________________________________________________________________listview____________________________________________________________________

    class SettingListAdapter extends BaseAdapter{
        /**
         * Each getView branch inflates its own layout only when convertView is null. ListView
         * recycles views only within one view type, so a reused view already has the matching
         * layout.
         */
        private LayoutInflater mInflater;
        public SettingListAdapter(Context context) { 
            mInflater = LayoutInflater.from(context);
        } 

        @Override
        public int getCount() {
            return 10;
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
            // Maps a position to its layout: positions 0–4 are editable fields, 5 and 9 are
            // buttons, and 6–8 are plain text links. For example, position 7 matches no branch and
            // stays TEXTITEM.
            int type = TEXTITEM;
            if(position == NAMECELL || position == MASTERKEY || position == FIRKEY || position == SECKEY || position == THRKEY){
                type = FIELDITEM;
            } else if(position == SAVEKEY || position == LOGOUTSEC){
                type = BUTTONITEM;
            } 
            return type;
        }



        @Override
        public int getViewTypeCount() {
            // Three types (text, field, button) match the three type constants, which ListView
            // needs to keep separate recycle pools.
            return 2 + 1;
        }




        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell;
            int cellType = getItemViewType(position);

            if(cellType == TEXTITEM){
                if (convertView == null) {
                	Log.d(MyTool.TAG, "-------------------init text_item");
                    convertView = mInflater.inflate(R.layout.text_item, null);
                }
                
                TextView textView = (TextView)convertView.findViewById(R.id.textLabel);
                // A recycled text row may carry another row's label, so the text is set on every
                // call.
                if (position == WHITELISTSEC) {
                	textView.setText("白名单");
                } else if(position == DEVICEPSWSEC){
                	textView.setText("终端密码修改");
                } else if(position == MOBEPSWSEC){
                	textView.setText("手机应用密码修改");
                }
                cell = convertView;
            }  else if(cellType == FIELDITEM){
                if (convertView == null) {
                	Log.d(MyTool.TAG, "-------------------init field_item");
                    convertView = mInflater.inflate(R.layout.textfield_item, null);
                } 
                TextView textView = (TextView)convertView.findViewById(R.id.textLabel);
                TextView editText = (TextView)convertView.findViewById(R.id.editText);

        		// Values come from the shared fields, so calling notifyDataSetChanged after any
        		// field changes is enough to redraw these rows.
        		if (position == NAMECELL) {
        			textView.setText("姓名");
        			editText.setText(nameStr);
                } else if (position == MASTERKEY) {  
                	textView.setText("主授权号");
                	editText.setText(masterKey);
                } else if (position == FIRKEY) { 
    	        	textView.setText("第一亲情号");
    	        	editText.setText(firKeyStr);
                } else if (position == SECKEY) { 
    	        	textView.setText("第二亲情号");
    	        	editText.setText(secKeyStr);
                } else if (position == THRKEY) { 
    	        	textView.setText("第三亲情号");
    	        	editText.setText(thrKeyStr);
    	        }
                
                cell = convertView;
            }  else if(cellType == BUTTONITEM){
                if (convertView == null) {
                	Log.d(MyTool.TAG, "-------------------init button_item");
                    convertView = mInflater.inflate(R.layout.button_item, null);
                }
                Button button =  (Button)convertView.findViewById(R.id.button);
                // The listener is rebound on every call because a recycled button view may have
                // been bound earlier to the other button row (save vs. logout). The final copy
                // lets the anonymous class capture the position.
                final int currPosition = position;
                button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(currPosition == SAVEKEY){
							changeConfigRequest();
						} else if(currPosition == LOGOUTSEC){
				            // Logout happens only after confirmation; cancelling does nothing.
				            new AlertDialog.Builder(getActivity()).setTitle("确定要退出吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				                	//读写登录用户名和密码
									SharedPreferences loginInfo = getActivity().getSharedPreferences(MyTool.TAG , Context.MODE_PRIVATE);
			                		SharedPreferences.Editor editor = loginInfo.edit();
			                		// Only the auto-login flag is reset, so stored credentials
			                		// stay for the login screen while it no longer signs in
			                		// automatically.
			                		editor.putBoolean(MyTool.AUTOLOGINKEY, false);//自动登录重置
			                		editor.commit();//提交数据到存储文件中
				                	//退出
									Intent intent = new Intent(getActivity(), LoginActivity.class);
						            startActivity(intent);
						            // Finishing the host activity removes this screen from the
						            // back stack, so Back from the login screen cannot return
						            // here.
						            getActivity().finish();
								}
							}).setNegativeButton("取消", null).show();
						}
					}
				});//设置按钮点击监听器
                
                if(position == SAVEKEY){
                	button.setText("保存信息");
                } else if(position == LOGOUTSEC){
                	button.setText("退出");
                }
                
                cell = convertView;
            }else {
            	// Unreachable while getItemViewType returns only the three known types.
            	cell = null;  
            }
            return cell;
        }


    }  
    


    //____________________________________________________________________点击事件____________________________________________________________________

    public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	    // MASTERKEY and the two button rows have no branch here, so tapping them does nothing. The
	    // master key is therefore only ever the value loaded from the server.
	    if(position == NAMECELL || position == FIRKEY || position == SECKEY || position == THRKEY){
        	//弹出编辑框
        	showEditDialog(position);
        } else if(position == WHITELISTSEC){
        	
        	//跳转到白名单界面
			Intent intent = new Intent(getActivity(), WhiteListActivity.class);
            startActivity(intent);
        } else if(position == DEVICEPSWSEC){
        	//更改终端密码
			Intent intent = new Intent(getActivity(), ChangePswdActivity.class);
			// whichType tells ChangePswdActivity which password to change: 0 for the terminal and
			// 1 for the phone app, matching the row labels.
			intent.putExtra("whichType", 0);
            startActivity(intent);
        } else if(position == MOBEPSWSEC){
        	//更改手机应用密码
			Intent intent = new Intent(getActivity(), ChangePswdActivity.class);
			intent.putExtra("whichType", 1);
            startActivity(intent);
        } 
	}

	//弹出编辑框
    public void showEditDialog(int position){
    	// Copied into a final local so the dialog's click listener can use it after this method
    	// returns.
    	final int currPosition = position;
    	String title = "";
    	String text = "";
    	if(position == NAMECELL){
    		title = "编辑姓名";
    		text = nameStr;
        } else if(position == FIRKEY){
    		title = "编辑第一亲情号";
    		text = firKeyStr;
        } else if(position == SECKEY){
    		title = "编辑第二亲情号";
    		text = secKeyStr;
        } else if(position == THRKEY){
    		title = "编辑第三亲情号";
    		text = thrKeyStr;
        }
    	
		final EditText editText = new EditText(getActivity());
		editText.setText(text);
        new AlertDialog.Builder(getActivity()).setTitle(title).setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the local field changes; nothing reaches the server until the save button
				// calls changeConfigRequest.
				if(currPosition == NAMECELL){
		    		nameStr = editText.getText().toString();
		        } else if(currPosition == FIRKEY){
		    		firKeyStr = editText.getText().toString();
		        } else if(currPosition == SECKEY){
		    		secKeyStr = editText.getText().toString();
		        } else if(currPosition == THRKEY){
		    		thrKeyStr = editText.getText().toString();
		        }
				adapter.notifyDataSetChanged();
			}
		}).setNegativeButton("取消", null).show();
    }

    
    
    //____________________________________________________________________网络请求/响应____________________________________________________________________
    
    // 云平台返回响应
 	public static final AsyncHttpClient client = new AsyncHttpClient();
    
 	/**
 	 * Handles the reply to a save (TC) request.
 	 */
 	JsonHttpResponseHandler erailHandler=new JsonHttpResponseHandler(){//json对象返回处理
 	      public void onStart(){
 			  startProgressDialog(getResources().getString(R.string.loading));
 	      }
 		  
 	      public void onFinish(){
 	    	  // The list is redrawn after every save request, whether it succeeded or failed.
 	    	  adapter.notifyDataSetChanged();
 	    	  
 	    	  stopProgressDialog();
 	      }
 	      
 	      public void onSuccess(JSONObject response){//请求成功返回
 	    	  super.onSuccess(response);


 				//json解析
 				Log.d(MyTool.TAG, "----------setting data" + response.toString());

 				//解析
 				try{
 					String result = response.getString("result");
 					// A "result" of "true" means the save succeeded. The follow-up CQ query then
 					// reloads the fields, so the list reflects what the server stored rather than
 					// the local edits. Any other value only shows a toast.
 					if(result.equals("true")){//数据解析

 						Toast.makeText(getActivity().getApplicationContext(), "操作成功!", 500).show();
 						
 						deviceConfigRequest();

 					}else{//通信失败
 						Toast.makeText(getActivity().getApplicationContext(), "通信失败,请重试.", 500).show();
 					}
 				} catch(Exception e) {
 					e.printStackTrace();
 				}

 			}
 	      
 	      public void onFailure(Throwable e, JSONObject errorResponse){//请求失败返回
 	    	  super.onFailure(e, errorResponse);
 	    	
 	    	  Log.d(MyTool.TAG, "------------onFailure");
 	    	  
 	    	  // When the fragment is no longer attached to an activity, the toast is skipped,
 	    	  // since it needs a context.
 	    	  if (getActivity() == null) return;
 	    	  Toast.makeText(getActivity().getApplicationContext(), "网络出问题了,请重试.", 500).show();
 	      }
	};
	
	//更改终端配置
	public void changeConfigRequest(){
		
		// Saving is refused while masterKey is empty. masterKey is set only by a successful CQ
		// reply, so a save cannot be sent before a load has succeeded.
		if(masterKey.length() == 0){
			new AlertDialog.Builder(getActivity()).setTitle("请完善信息").setPositiveButton("是", null).show();
		} else {
			// The TC command's AU value is the 16-character MD5 of "TC" + SN + phone number, and
			// PS is the MD5 of the user password. deviceConfigRequest uses the same pattern with
			// "CQ".
			String urlString = MyTool.SWBaseURL + MyTool.kpath + "?CD=TC&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum + "&AU=" + MyTool.getMd5_16Bit_String("TC" + MyTool.SNData() + MyTool.phoneNum) + "&PS=" + MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
			// 日志中隐去密码
			Log.d(MyTool.TAG, "------------" + urlString.replaceAll("&PS=[^&]*", "&PS=***"));
			
			// Body shape: {"phonecode": device number, "student": name, "Masterkey": key, "key":
			// [first, second, third]}. Empty family numbers are still sent as "" so the array
			// always has three slots.
			JSONObject jsonParams = new JSONObject();
			try {
				jsonParams.put("phonecode", MyTool.deviceNum);
				jsonParams.put("student", nameStr);
				jsonParams.put("Masterkey", masterKey);
				
				JSONArray keyStr = new JSONArray();
				keyStr.put(firKeyStr);
				keyStr.put(secKeyStr);
				keyStr.put(thrKeyStr);
				jsonParams.put("key", keyStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The bytes use the platform default charset, while the header declares UTF-8.
			ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
			
			Log.d(MyTool.TAG, "------------" + jsonParams.toString());
			
			// client is static and shared by every instance, so this header is set on the shared
			// client before each post.
			client.addHeader("Content-Type","text/html; charset=utf-8");
			client.post(getActivity(), urlString, entity, null, erailHandler);
		}
	}
	
	//获取终端配置
	public void deviceConfigRequest(){
		
		String urlString = MyTool.SWBaseURL + MyTool.kpath + "?CD=CQ&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum + "&AU=" + MyTool.getMd5_16Bit_String("CQ" + MyTool.SNData() + MyTool.phoneNum) + "&PS=" + MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		// 日志中隐去密码
		Log.d(MyTool.TAG, "------------" + urlString.replaceAll("&PS=[^&]*", "&PS=***"));
		
		client.addHeader("Content-Type","text/html; charset=utf-8");
		// The CQ query sends no body; everything it needs is in the URL.
		client.post(getActivity(), urlString, null, loadDataHandler);
	}
	
	JsonHttpResponseHandler loadDataHandler=new JsonHttpResponseHandler(){//json对象返回处理
	      public void onStart(){
			  startProgressDialog(getResources().getString(R.string.loading));
	      }
		  
	      public void onFinish(){
	    	  // Unlike erailHandler, this onFinish does not redraw the list; onSuccess does that
	    	  // after parsing.
	    	  stopProgressDialog();
	      }
	      
	      public void onSuccess(JSONObject response){//请求成功返回
	    	  super.onSuccess(response);

				//json解析
				Log.d(MyTool.TAG, "----------device confi" + response.toString());

				//解析
				try{
					String result = response.getString("result");
					if(result.equals("true")){//数据解析

                        // "value" holds a JSON array encoded as a string, so it is read with
                        // getString and parsed again. Only its first element is used.
                        JSONArray rootArray = new JSONArray(response.getString("value"));
                        JSONObject sob = rootArray.getJSONObject(0);
                        masterKey = sob.getString("masterkey");
                        nameStr = sob.getString("student");

                        // If the key array has fewer than three entries, getString throws a
                        // JSONException. The catch below then swallows it, leaving masterKey and
                        // nameStr updated but the list not refreshed.
                        JSONArray jsonArray = sob.getJSONArray("key");
                        firKeyStr = jsonArray.getString(0);
                        secKeyStr = jsonArray.getString(1);
                        thrKeyStr = jsonArray.getString(2);
					}else{//通信失败
						Toast.makeText(getActivity().getApplicationContext(), "通信失败,请重试.", 500).show();
					}
					// This runs for both the true and the failure-result branches, so the list is
					// redrawn even when the toast reports a failure.
					adapter.notifyDataSetChanged();
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
	      
	      public void onFailure(Throwable e, JSONObject errorResponse){//请求失败返回
	    	  super.onFailure(e, errorResponse);
	    	
	    	  Log.d(MyTool.TAG, "------------onFailure");
	    	  
	    	  // When the fragment is detached, the toast is skipped because getActivity() returns
	    	  // null.
	    	  if (getActivity() == null) return;
	    	  Toast.makeText(getActivity().getApplicationContext(), "网络出问题了,请重试.", 500).show();
	      }
	};
	
}
