/*
 * Runs the login screen: it fills the username, password and two option checkboxes from private
 * shared preferences, keeps the two options in step, and posts a login request on button press or
 * at once when auto-login was stored. One response handler saves the username when a request
 * starts. On success it stores the password only if saving is on, fills MyTool's static client
 * list and user fields, and opens MainActivity. A separate dialog chain collects a device number
 * and a phone number, texts two setup messages to the device, then prefills the login fields.
 */
package com.hs.homeandschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.hs.model.ClientModel;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class LoginActivity extends BaseActivity {

	// 保存登录信息
	private SharedPreferences loginInfo;
	EditText userEText;
	EditText pswEText;
	CheckBox savePsdCbox;
	CheckBox autoLoginCbox;
	Button loginButton;
	Button autoButton;
	/**
	 * deviceNum and phoneNum hold the trimmed dialog input between the confirmation dialog and
	 * sendSMS; declining the confirmation resets both to empty strings.
	 */
	String deviceNum;
	String phoneNum;

	/**
	 * Static, so one HTTP client is shared by every instance of this activity; loginRequest adds
	 * its Content-Type header to it on each call.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		loginInfo = getSharedPreferences(MyTool.TAG, MODE_PRIVATE);
		loadView();
		addEvenListeners();

		// loadConfig runs last because it needs the views and the checkbox listeners registered
		// above, may fire those listeners, and may start a login at once.
		loadConfig();
	}

	/* 初始化界面 */
	private void loadView() {
		userEText = (EditText) findViewById(R.id.et_username);
		pswEText = (EditText) findViewById(R.id.et_psd);
		savePsdCbox = (CheckBox) findViewById(R.id.cb_savpsd);
		autoLoginCbox = (CheckBox) findViewById(R.id.cb_autologin);
		loginButton = (Button) findViewById(R.id.bt_login);
		autoButton = (Button) findViewById(R.id.bt_auto);
	}

	private void addEvenListeners() {
		// 设置保存密码的监听事件
		savePsdCbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning save-password off also clears auto-login in the box and in preferences,
				// so auto-login is never left on without save-password; the setChecked call fires
				// the other listener, which writes the same false value again.
				SharedPreferences.Editor editor = loginInfo.edit();
				editor.putBoolean(MyTool.SAVEPSWKEY, isChecked);
				if (!isChecked) {
					autoLoginCbox.setChecked(false);
					editor.putBoolean(MyTool.AUTOLOGINKEY, false);
				}
				editor.commit();
			}
		});

		// 设置自动登录的监听事件
		autoLoginCbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning auto-login on forces save-password on; the setChecked call fires the
				// save-password listener, which writes the same true value again.
				SharedPreferences.Editor editor = loginInfo.edit();
				editor.putBoolean(MyTool.AUTOLOGINKEY, isChecked);
				if (isChecked) {
					savePsdCbox.setChecked(true);
					editor.putBoolean(MyTool.SAVEPSWKEY, true);
				}
				editor.commit();
			}
		});

		// 登录按钮
		View.OnClickListener loginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(MyTool.TAG, "------------login button");
				String usernameText = userEText.getText().toString();
				String pswText = pswEText.getText().toString();
				// Only a non-empty username and password reach the network check; otherwise a
				// toast asks the user to complete the input.
				if ((usernameText != null && usernameText.length() > 0)
						&& (pswText != null && pswText.length() > 0)) {
					// 检测网络，无连接的情况下进行提示
					if (!MyTool.isNetworkAvailable(LoginActivity.this)) {
						MyTool.showNoNetwork(LoginActivity.this);
					} else {
						loginRequest();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请完善登录信息!",
							500).show();
				}
			}
		};
		loginButton.setOnClickListener(loginListener);

		// 绑定按钮
		View.OnClickListener autoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(MyTool.TAG, "------------auto button");
				showBinding();
			}
		};
		autoButton.setOnClickListener(autoListener);
	}

	/**
	 * Asks whether to set up the main authorised number; only the positive answer opens the entry
	 * dialog, the negative one just dismisses.
	 */
	public void showBinding() {
		new AlertDialog.Builder(this)
				.setMessage("是否设定主授权号码? 如果已设定请单击否!")
				.setNegativeButton("否", null)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showEditViewDialog();
					}
				}).show();
	}

	public void showEditViewDialog() {
		// The layout is inflated once per dialog so the click handler can read both fields from
		// the same view tree.
		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.editview_dialog, null);
		new AlertDialog.Builder(this)
				.setTitle("输入绑定信息")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(textEntryView)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EditText etName = (EditText) textEntryView
										.findViewById(R.id.editTextName);
								EditText etCard = (EditText) textEntryView
										.findViewById(R.id.editTextcard);
								// Both trimmed inputs must be non-empty; otherwise a follow-up
								// dialog offers to reopen this dialog, which inflates a fresh
								// layout with empty fields.
								if (etName.getText().toString().trim().length() != 0
										&& etCard.getText().toString().trim()
												.length() != 0) {
									deviceNum = etName.getText().toString()
											.trim();
									phoneNum = etCard.getText().toString()
											.trim();
									new AlertDialog.Builder(LoginActivity.this)
											.setMessage("手机将发送两条激活信息到设备上,请确保设备已开机.")
											.setNegativeButton(
													"否",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															deviceNum = "";
															phoneNum = "";
														}
													})
											.setPositiveButton(
													"是",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															sendSMS();
														}
													}).show();
								} else {
									new AlertDialog.Builder(LoginActivity.this)
											.setMessage("完善信息")
											.setNegativeButton("否", null)
											.setPositiveButton(
													"是",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															showEditViewDialog();
														}
													}).show();
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	// 发送短信
	public void sendSMS() {
		// Both texts go to deviceNum: the first carries the entered phone number, the second the
		// device number itself, each inside the fixed prefix and suffix shown.
		String content1 = "30 " + this.phoneNum + " 0000";
		String content2 = "60 " + this.deviceNum + " 0000";
		SmsManager smsManager = SmsManager.getDefault();
		// One broadcast PendingIntent with an empty Intent is the sent callback for both messages;
		// no delivery intent is given.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
		smsManager.sendTextMessage(this.deviceNum, null, content1, pi, null);
		smsManager.sendTextMessage(this.deviceNum, null, content2, pi, null);
		new AlertDialog.Builder(LoginActivity.this)
				.setMessage("配置信息发送成功,请在5分钟后登录.缺省密码是123456,登录后可自行修改!").setPositiveButton("是", null).show();
		// The phone number becomes the stored username and a fixed default password is stored,
		// whatever the save-password setting; the fields are then refilled from preferences so
		// they show exactly what was written.
		SharedPreferences.Editor editor = loginInfo.edit();
		editor.putString(MyTool.USERNAME, this.phoneNum);
		editor.putString(MyTool.USERPSW, "123456");
		editor.commit();
		userEText.setText(loginInfo.getString(MyTool.USERNAME, ""));
		pswEText.setText(loginInfo.getString(MyTool.USERPSW, ""));
	}

	/* 读取配置信息 */
	private void loadConfig() {
		// 用户名和密码
		userEText.setText(loginInfo.getString(MyTool.USERNAME, ""));
		pswEText.setText(loginInfo.getString(MyTool.USERPSW, ""));

		// 保存密码的状态
		boolean saveOrNo = loginInfo.getBoolean(MyTool.SAVEPSWKEY, false);
		// Save-password is restored before auto-login, so if auto-login is stored true its
		// listener also checks save-password, whatever was read here.
		savePsdCbox.setChecked(saveOrNo);

		// 自动登录的状态
		boolean autoLogin = loginInfo.getBoolean(MyTool.AUTOLOGINKEY, false);
		autoLoginCbox.setChecked(autoLogin);

		// 如果设置了自动登录
		if (autoLoginCbox.isChecked()) {
			// With auto-login on, the request uses the username and password just restored from
			// preferences, without the empty-field or network checks the login button makes.
			loginRequest();
		}
	}

	/**
	 * One handler instance serves every login request; onStart and onFinish bracket each request
	 * with the progress dialog.
	 */
	JsonHttpResponseHandler loginResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			startProgressDialog2(getResources().getString(R.string.loading));
			// The username is saved as soon as the request starts, before the outcome is known, so
			// it is kept even if login fails.
			SharedPreferences.Editor editor = loginInfo.edit();
			editor.putString(MyTool.USERNAME, userEText.getText().toString());
			editor.commit();
			Log.d(MyTool.TAG, "------------onStart");
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG, "------------onSuccess" + response.toString());
			try {
				// result is compared as the string "true"; anything else falls through to the
				// error-code branch below.
				if (response.getString("result").equals("true")) {
					// 保存密码
					SharedPreferences.Editor editor = loginInfo.edit();
					// The password is written only when save-password is checked; otherwise an
					// empty string overwrites any password saved earlier.
					if (savePsdCbox.isChecked()) {
						editor.putString(MyTool.USERPSW, pswEText.getText()
								.toString());
					} else {
						editor.putString(MyTool.USERPSW, "");
					}
					editor.commit();
					// 解析其他数据
					JSONObject data = response.getJSONObject("value");
					// 处理广告数据
					MyTool.adsArray = data.getJSONArray("AD");
					MyTool.companyArray = data.getJSONArray("AD");
					// 家长所有的学生信息
					JSONArray clientList = data.getJSONArray("Client");
					// The static list is cleared first so clients from an earlier login do not
					// stay alongside the new ones.
					MyTool.clientList.clear();
					for (int i = 0; i < clientList.length(); i++) {
						JSONObject item = clientList.getJSONObject(i);
						ClientModel model = ClientModel.initWithJSONObject(item);
						MyTool.clientList.add(model);
					}
					// The first client decides the master flag and supplies the device number and
					// student name; MainActivity reads MyTool.master to choose its tabs.
					ClientModel currClientModel = MyTool.clientList.get(0);
					if (currClientModel.getbMaster()
							.equalsIgnoreCase("true")) {
						MyTool.master = true;
					} else {
						MyTool.master = false;
					}

					// 保存用户相关的值
					MyTool.phoneNum = userEText.getText().toString();
					MyTool.userPsw = pswEText.getText().toString();
					MyTool.deviceNum = currClientModel.getPhonecode();
					MyTool.stuName = currClientModel.getName();

					// 进入主程序
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					// finish removes the login screen from the back stack, and return skips the
					// error-code handling.
					LoginActivity.this.finish();
					return;
				}
				// Reached only when result is not "true": code 1 shows the wrong account or
				// password toast, any other code a generic retry toast; a missing field throws
				// JSONException, which is only printed.
				int errorCode = response.getInt("code");
				if (errorCode == 1) {
					Toast.makeText(getApplicationContext(), "账户或者密码错误.", 500)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), "登录失败,请重试!", 500)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			Toast.makeText(getApplicationContext(), "登录失败,请重试!", 500).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			stopProgressDialog2();
			Log.d(MyTool.TAG, "------------onFinish");
		}
	};

	// 登录请求
	public void loginRequest() {
		// The query carries command RG, the serial from SNData, the raw username, an AU value from
		// getMd5_16Bit_String of RG plus serial plus username, and getMd5_16Bit_String of the
		// password; DC is left empty.
		String url = MyTool.SWBaseURL + MyTool.kpath + "?CD=RG&SN="
				+ MyTool.SNData() + "&ID=" + userEText.getText() + "&AU="
				+ MyTool.getMd5_16Bit_String("RG" + MyTool.SNData() + userEText.getText())
				+ "&PS="
				+ MyTool.getMd5_16Bit_String("" + pswEText.getText())
				+ "&DC=";

		// 日志中不输出密码摘要
		Log.d(MyTool.TAG, "------------" + url.substring(0, url.indexOf("&PS=")));

		client.addHeader("Content-Type", "text/html; charset=utf-8");
		// The post has no body parameters, since everything travels in the query string; the
		// result arrives asynchronously on loginResponseHandler.
		client.post(LoginActivity.this, url, null, loginResponseHandler);
	}
}
