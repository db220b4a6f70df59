/*
 * Screen for changing either the terminal password or the app's own password, chosen by the
 * "whichType" intent extra. After the three fields pass local checks, savePsdRequest posts the old
 * and new passwords as a JSON body, and pswdHandler reports the result. Only a successful
 * app-password change is saved locally. That updates both SharedPreferences and MyTool.userPsw,
 * which later requests use.
 */
package com.hs.homeandschool;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.util.AdsView;
import com.hs.util.MyTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePswdActivity extends BaseActivity {

	/**
	 * A client separate from BTService's, so headers added here affect only this screen's
	 * requests.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Values other than 0 and 1 leave the title as it is, but savePsdRequest and onSuccess treat
	 * them like 1.
	 */
	int deviceOrPhone = 0; // 0代表修改终端，1代表修改手机密码
	EditText oldText, newText, newTextAgain;
	Button submitButton;
	AdsView adsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pswd);

		deviceOrPhone = this.getIntent().getIntExtra("whichType", 0);
		TextView title = (TextView) findViewById(R.id.titleView);
		if (deviceOrPhone == 0) {
			title.setText("修改终端密码");
		} else if (deviceOrPhone == 1) {
			title.setText("修改手机应用密码");
		}

		Button exitButton = (Button) findViewById(R.id.leftBtn);
		exitButton.setVisibility(View.VISIBLE);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChangePswdActivity.this.finish();
			}
		});

		oldText = (EditText) findViewById(R.id.oloPswdText);
		newText = (EditText) findViewById(R.id.newPswdText);
		newTextAgain = (EditText) findViewById(R.id.newPswdTextAgain);
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPwd = oldText.getText().toString();
				String newPwd = newText.getText().toString();
				String newPwdAgain = newTextAgain.getText().toString();
				// Blank fields are checked first, so an empty confirmation field shows the fill-in
				// prompt, not the mismatch prompt.
				if (oldPwd.length() == 0 || newPwd.length() == 0
						|| newPwdAgain.length() == 0) {
					Toast.makeText(getApplicationContext(), "请完善信息!", 500)
							.show();
				} else if (!newPwd.equals(newPwdAgain)) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不同!", 500)
							.show();
				} else {
					savePsdRequest();
				}
			}
		});

		adsView = new AdsView();
		adsView.initAds(this, (FrameLayout) findViewById(R.id.ads_view));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 回收banner
		adsView.clearImageView();
	}

	JsonHttpResponseHandler pswdHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			// onStart and onFinish wrap the request in the LoadingView from BaseActivity.
			startProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			stopProgressDialog();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d(MyTool.TAG, "----------setting data" + response.toString());
			try {
				if (response.getString("result").equals("true")) {
					Toast.makeText(getApplicationContext(), "操作成功!", 500)
							.show();
					// Only the app password is stored on the device; a terminal change just
					// confirms and closes.
					if (deviceOrPhone != 0) {
						SharedPreferences loginInfo = getSharedPreferences(
								MyTool.TAG, MODE_PRIVATE);
						SharedPreferences.Editor editor = loginInfo.edit();
						editor.putString(MyTool.USERPSW, newText.getText()
								.toString());
						editor.commit();
						// Later requests build their PS parameter from MyTool.userPsw, so it must
						// change together with the saved preference.
						MyTool.userPsw = newText.getText().toString();
					}
					finish();
				} else {
					// Code 9 means the old password was rejected; any other code gets the generic
					// retry message. A missing "code" key throws into the catch, and no toast is
					// shown.
					if (response.getInt("code") == 9) {
						Toast.makeText(getApplicationContext(), "原始密码错误,请重新输入.", 500)
								.show();
					} else {
						Toast.makeText(getApplicationContext(), "通信失败,请重试.",
								500).show();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(MyTool.TAG, "------------onFailure");
			Toast.makeText(getApplicationContext(), "网络出问题了,请重试.", 500).show();

		}
	};

	/**
	 * The two URLs differ only in the command, PC for terminal and AC for app, which is also the
	 * prefix hashed into AU. PS always comes from the stored MyTool.userPsw, not from the
	 * old-password field.
	 */
	public void savePsdRequest() {
		String url = "";
		// 终端
		if (deviceOrPhone == 0) {
			url = MyTool.SWBaseURL + MyTool.kpath + "?CD=PC&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum
					+ "&AU=" + MyTool.getMd5_16Bit_String("PC" + MyTool.SNData() + MyTool.phoneNum) + "&PS="
					+ MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		}// 手机
		else {
			url = MyTool.SWBaseURL + MyTool.kpath + "?CD=AC&SN=" + MyTool.SNData() + "&ID=" + MyTool.phoneNum
					+ "&AU=" + MyTool.getMd5_16Bit_String("AC" + MyTool.SNData() + MyTool.phoneNum) + "&PS="
					+ MyTool.getMd5_16Bit_String(MyTool.userPsw) + "&DC=" + MyTool.deviceNum;
		}
		Log.d(MyTool.TAG, "------------change pswd url : " + url.replaceAll("&PS=[^&]*", "&PS=***"));
		JSONObject paramObject = new JSONObject();
		try {
			// The typed old and new passwords travel in the body, not the URL.
			paramObject.put("oldpassword", oldText.getText().toString());
			paramObject.put("newpassword", newText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getBytes() with no argument encodes with the platform default charset.
		ByteArrayEntity entity = new ByteArrayEntity(paramObject.toString().getBytes());
		// The header is added to the static client, so it stays on later requests made through it.
		client.addHeader("Content-Type", "text/html; charset=utf-8");
		client.post(ChangePswdActivity.this, url, entity, null, pswdHandler);
	}
}
