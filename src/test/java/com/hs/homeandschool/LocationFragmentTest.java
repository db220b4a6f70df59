/*
 * Tests the location tab. Its rows cover position lookup, a day's path, real-time location, and
 * either up to three electronic fences for the master account or an exit row for other accounts.
 * Helpers open the tab, build a row view straight from the adapter, and tap rows to capture the
 * activity each one starts. The tests check the fence on/off box, logging out, the real-time
 * request answered as a queued message, and saving and deleting a fence from the map screen.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hs.Adapter.LocationAdapter;
import com.hs.util.MyTool;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationFragmentTest extends AppTestBase {

	/** Opens the location tab and waits until it has the fences from the server. */
	static LocationFragment locationTab(MainActivity main) throws Exception {
		final LocationFragment location = (LocationFragment) showTab(main, "location");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A non-master account has no fence rows to wait for; for the master, the tab
				// counts as ready once row 3, the first fence row, reports view type 1.
				return !MyTool.master || location.adapter.getItemViewType(3) == 1;
			}
		});
		return location;
	}

	static View row(LocationFragment location, int position) {
		// Builds a fresh row view from the adapter instead of reading the list's children, so rows
		// that are not laid out yet can still be checked.
		return location.adapter.getView(position, null, (ListView) location.getView().findViewById(R.id.listView));
	}

	static String label(View row) {
		return ((TextView) row.findViewById(R.id.textLabel)).getText().toString();
	}

	JSONObject fence() throws Exception {
		// Reads the first fence on the server each time it is called, so it reflects the latest
		// request.
		return server.device(DEVICE).getJSONArray("e_rail").getJSONObject(0);
	}

	/** Taps a row of the location list and returns the activity it opens. */
	static Intent tapRow(MainActivity main, LocationFragment location, int position) {
		ListView list = (ListView) location.getView().findViewById(R.id.listView);
		// performItemClick needs a row view, so one is built from the adapter; the started intent
		// is then read from the activity that hosts the fragment.
		list.performItemClick(row(location, position), position, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void guardianSwitchesASetFenceOff() throws Exception {
		final LocationFragment location = locationTab(logInToMain(GUARDIAN, GUARDIAN_PSW));
		LocationAdapter adapter = location.adapter;
		// Six rows for the master: three fixed rows, then one per fence slot, with unset slots
		// labelled as not set.
		assertEquals(6, adapter.getCount());
		assertEquals("位置信息查询", label(row(location, 0)));
		assertEquals("第一电子围栏", label(row(location, 3)));
		assertEquals("第二电子围栏(未设置)", label(row(location, 4)));
		assertEquals("第三电子围栏(未设置)", label(row(location, 5)));
		CheckBox check = (CheckBox) row(location, 3).findViewById(R.id.checkBox);
		assertTrue(check.isChecked());

		// Unchecking must both disable the fence on the server and show the box unchecked on a
		// freshly built row, so the wait covers the request and the adapter update.
		check.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return fence().getInt("enable") == 0
						&& !((CheckBox) row(location, 3).findViewById(R.id.checkBox)).isChecked();
			}
		});
		// Switching a fence off changes only its enable flag; the 300-metre radius stays.
		assertEquals(300, fence().getInt("radius"));
	}

	@Test
	public void othersHaveAnExitRowThatLogsOut() throws Exception {
		MainActivity main = logInToMain("13800000002", "654321");
		LocationFragment location = locationTab(main);
		// A non-master account gets four rows, the last holding an exit button in place of the
		// fences.
		assertEquals(4, location.adapter.getCount());
		Button exit = (Button) row(location, 3).findViewById(R.id.button);
		assertEquals("退出", exit.getText().toString());
		SharedPreferences saved = main.getSharedPreferences(MyTool.TAG, 0);
		// Auto-login is forced on first, so the test can see logging out turn it off.
		saved.edit().putBoolean(MyTool.AUTOLOGINKEY, true).commit();

		exit.performClick();
		// Confirms the logout dialog; auto-login is then expected cleared, the login screen
		// started and main finishing.
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(saved.getBoolean(MyTool.AUTOLOGINKEY, true));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void realTimeLocateAnswersLaterAsANotification() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		// Row 2 asks for the real-time position; the answer is expected as a dialog that points to
		// a later notification, and the server is expected to queue one message of type 3.
		tapRow(main, locationTab(main), 2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
				return said != null && shadowOf(said).getMessage().toString().contains("通知消息");
			}
		});
		JSONArray queued = server.device(DEVICE).getJSONArray("messages");
		assertEquals(1, queued.length());
		assertEquals(3, queued.getJSONObject(0).getInt("MsgType"));
	}

	@Test
	public void editedFenceIsSavedFromTheMapAndDeleted() throws Exception {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, logIn(GUARDIAN, GUARDIAN_PSW)).setup();
		MainActivity main = controller.get();
		LocationFragment location = locationTab(main);
		final ERailActivity edit = open(ERailActivity.class, tapRow(main, location, 3));
		assertTrue(((TextView) edit.findViewById(R.id.timeView)).getText().toString().endsWith("半径为300米"));
		MapView map = (MapView) edit.findViewById(R.id.bmapsView);
		// GeoPoint takes microdegrees, so 39910000 and 116400000 become latitude 39.91 and
		// longitude 116.4, which the saved fence must match.
		map.getController().setCenter(new GeoPoint(39910000, 116400000));
		edit.findViewById(R.id.saveButton).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals(39.91, fence().getDouble("lat"), 1e-6);
		assertEquals(116.4, fence().getDouble("lng"), 1e-6);
		// The saved radius may differ from 300 by up to 20 metres, while the centre must match to
		// a millionth of a degree.
		assertEquals(300, fence().getInt("radius"), 20);
		assertEquals(1, fence().getInt("enable"));

		// Saving is expected to raise MyTool.update, and a pause and resume of main to clear it
		// again.
		assertTrue(MyTool.update);
		controller.pause().resume();
		assertFalse(MyTool.update);

		final ERailActivity delete = open(ERailActivity.class, tapRow(main, location, 3));
		// The right-hand button of the fence screen deletes the fence; the wait ends when the
		// server's fence array is empty.
		delete.findViewById(R.id.rightBtn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server.device(DEVICE).getJSONArray("e_rail").length() == 0;
			}
		});
	}
}
