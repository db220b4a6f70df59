/*
 * Tests the login screen. A successful login fills the session in MyTool and opens main, while
 * each failure leaves the screen open with a toast. The remember and auto-login boxes decide what
 * is saved to preferences. The binding dialogs send SMS to the device and fill in the login
 * fields.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hs.util.MyTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginKeepsTheSessionAndOpensMain() throws Exception {
		// A guardian login is expected to return the main screen's intent and to load the bound
		// device, its student, master status, two clients and two ads into MyTool.
		assertEquals(MainActivity.class.getName(), logIn(GUARDIAN, GUARDIAN_PSW).getComponent().getClassName());
		assertEquals(GUARDIAN, MyTool.phoneNum);
		assertEquals(GUARDIAN_PSW, MyTool.userPsw);
		assertEquals(DEVICE, MyTool.deviceNum);
		assertEquals("王小明", MyTool.stuName);
		assertTrue(MyTool.master);
		assertEquals(2, MyTool.clientList.size());
		assertEquals(2, MyTool.adsArray.length());
	}

	/**
	 * Waits for the given toast and then checks that the screen stayed open, since a failed login
	 * must keep the user on it.
	 */
	private static void tryLogin(LoginActivity login, String phone, String password, final String toast)
			throws Exception {
		((EditText) login.findViewById(R.id.et_username)).setText(phone);
		((EditText) login.findViewById(R.id.et_psd)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginFailuresAreTold() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Four failures in turn: an empty password, a wrong password, an account the server does
		// not know, and finally no active network, which is expected to show the noNetwork string.
		tryLogin(login, GUARDIAN, "", "请完善登录信息!");
		tryLogin(login, GUARDIAN, "wrong", "账户或者密码错误.");
		tryLogin(login, "13800000003", "111111", "登录失败,请重试!");
		// Marks the default network inactive before the last attempt.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		tryLogin(login, GUARDIAN, GUARDIAN_PSW, login.getString(R.string.noNetwork));
	}

	@Test
	public void savedAutoLoginLogsInWhenTheScreenOpens() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.cb_autologin)).setChecked(true);
		assertTrue(((CheckBox) login.findViewById(R.id.cb_savpsd)).isChecked());
		logIn(GUARDIAN, GUARDIAN_PSW);
		SharedPreferences saved = login.getSharedPreferences(MyTool.TAG, 0);
		assertEquals(GUARDIAN_PSW, saved.getString(MyTool.USERPSW, ""));
		assertTrue(saved.getBoolean(MyTool.AUTOLOGINKEY, false));

		// Cleared so that finding the device number again shows the second screen logged in by
		// itself from the saved data.
		MyTool.deviceNum = "";
		final LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		assertEquals(DEVICE, MyTool.deviceNum);
	}

	@Test
	public void passwordIsNotKeptWithoutRemember() throws Exception {
		logIn(GUARDIAN, GUARDIAN_PSW);
		SharedPreferences saved = Robolectric.setupActivity(LoginActivity.class).getSharedPreferences(MyTool.TAG, 0);
		assertEquals(GUARDIAN, saved.getString(MyTool.USERNAME, ""));
		// A fallback of "x" tells a missing key apart from a stored empty value; without remember,
		// the password is expected to be saved as empty while the phone number is kept.
		assertEquals("", saved.getString(MyTool.USERPSW, "x"));
	}

	/**
	 * Presses through the first binding dialog to reach the form, fills in the device and phone
	 * fields, submits, and returns whatever dialog follows.
	 */
	private static AlertDialog fillBinding(String device, String phone) {
		AlertDialog edit = clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) edit.findViewById(R.id.editTextName)).setText(device);
		((EditText) edit.findViewById(R.id.editTextcard)).setText(phone);
		return clickPositive(edit);
	}

	@Test
	public void bindingSendsTwoSmsAndFillsTheLogin() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.bt_auto).performClick();
		// The dialog after the form is confirmed too, which is expected to send the SMS.
		clickPositive(fillBinding(DEVICE, GUARDIAN));

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(DEVICE, sms.getDestinationAddress());
		// The last SMS is expected to go to the device itself, with the device number between two
		// fixed parts.
		assertEquals("60 " + DEVICE + " 0000", sms.getText());
		assertEquals(GUARDIAN, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
		// After binding, the login fields are expected to hold the phone number and a fixed
		// default password.
		assertEquals("123456", ((EditText) login.findViewById(R.id.et_psd)).getText().toString());
	}

	@Test
	public void bindingWithAnEmptyFieldAsksAgain() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.bt_auto).performClick();
		// A phone field holding only a space is expected to be refused like an empty one, with a
		// prompt to complete the form.
		AlertDialog again = fillBinding(DEVICE, " ");
		assertEquals("完善信息", shadowOf(again).getMessage().toString());
		// Confirming the prompt brings the form back, and no SMS has been sent.
		assertTrue(clickPositive(again).findViewById(R.id.editTextName) != null);
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
