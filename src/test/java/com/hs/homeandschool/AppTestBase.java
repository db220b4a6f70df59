package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TabHost;

import com.hs.util.MyTool;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.MobileAppServer;

/** Starts the server stand-in for each test, points the app at it, and waits for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String GUARDIAN = "13800000001";
	static final String GUARDIAN_PSW = "123456";
	static final String DEVICE = "15900000001";
	static final File STORE = new File("/sdcard/HomeSchool");

	MobileAppServer server;

	@Before
	public void startServer() throws Exception {
		STORE.mkdirs();
		for (File file : STORE.listFiles()) {
			file.delete();
		}
		server = MobileAppServer.start(0);
		MyTool.SWBaseURL = server.baseUrl();
		MyTool.whichMes = 0;
		MyTool.update = false;
		MyTool.lastLat = 0;
		MyTool.lastLon = 0;
		MessageFragment.workList.clear();
		MessageFragment.timeList.clear();
		MessageFragment.notifList.clear();
		BTService.workList.clear();
		BTService.timeList.clear();
		BTService.notifList.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's answers arrive from the network. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Logs in through the login screen and returns the intent it opens. */
	static Intent logIn(String phone, String password) throws Exception {
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText(phone);
		((EditText) login.findViewById(R.id.et_psd)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs in and starts the main screen that the login opens. */
	static MainActivity logInToMain(String phone, String password) throws Exception {
		return open(MainActivity.class, logIn(phone, password));
	}

	/** Chooses a tab of the main screen and returns its fragment. */
	static Fragment showTab(MainActivity main, String tag) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Presses a dialog's positive button and returns the dialog shown after it. */
	static AlertDialog clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fails if the log holds the hash that the app sends for a password. */
	static void assertPasswordHashNotLogged(String password) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(MyTool.getMd5_16Bit_String(password)));
		}
	}

	/** Starts the activity that an intent opens, as Android does. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
