package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hs.util.MyTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingFragmentTest extends AppTestBase {

	/** Opens the setting tab and waits until it has the device's settings. */
	static ListView settingList(MainActivity main) throws Exception {
		// showTab idles the main looper after switching tabs, so the fragment already has a view
		// when it is looked up here.
		View tab = showTab(main, "setting").getView();
		final ListView list = (ListView) tab.findViewById(R.id.listView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// An empty first field means the settings answer has not been applied yet;
				// waitUntil keeps idling the looper for up to 10 seconds while this stays false.
				return field(list, 0).length() > 0;
			}
		});
		return list;
	}

	static String field(ListView list, int position) {
		// With a null convertView the adapter builds a fresh row, so the text shows the adapter's
		// current data and not a recycled view's.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.editText)).getText().toString();
	}

	static View button(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.button);
	}

	/** Taps a row of the setting list and returns the activity it opens. */
	static Intent settingRow(int position) throws Exception {
		// Each call logs in again from the login screen, so callers get a fresh main screen and
		// need no earlier state.
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		ListView list = settingList(main);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// getNextStartedActivity consumes the intent, so it can be read only once per tap.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void settingsLoadAreEditedAndSaved() throws Exception {
		ListView list = settingList(logInToMain(GUARDIAN, GUARDIAN_PSW));
		assertEquals("王小明", field(list, 0));
		assertEquals("13800000001", field(list, 1));
		assertEquals("13800000002", field(list, 2));
		assertEquals("", field(list, 4));

		// Row 4 starts blank. Tapping it opens a dialog whose view is a single EditText.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("13700000007");
		clickPositive(edit);
		// The list shows the new number before any save, so editing changes only local state until
		// the save button is pressed.
		assertEquals("13700000007", field(list, 4));

		button(list, 5).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The value typed into row 4 ends up at index 2 of the device's key array. The
				// test polls the server because the save answer arrives over the network.
				return "13700000007".equals(server.device(DEVICE).getJSONArray("key").getString(2));
			}
		});
		// The student name is sent back unchanged along with the keys.
		assertEquals("王小明", server.device(DEVICE).getString("student"));
	}

	@Test
	public void savingWithoutMasterKeyAsksToComplete() throws Exception {
		// This runs before login so the loaded settings lack a master key. The changed student
		// name lets the test tell whether anything was saved.
		server.device(DEVICE).put("masterkey", "").put("student", "小明");
		ListView list = settingList(logInToMain(GUARDIAN, GUARDIAN_PSW));
		button(list, 5).performClick();
		assertEquals("请完善信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The server's student is still the changed value and no toast appeared, so the save
		// request was never sent.
		assertEquals("小明", server.device(DEVICE).getString("student"));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutTurnsAutoLoginOff() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		SharedPreferences saved = main.getSharedPreferences(MyTool.TAG, 0);
		// Setting the flag to true first means the later assertFalse shows that logout cleared it.
		// It does not just read the default.
		saved.edit().putBoolean(MyTool.AUTOLOGINKEY, true).commit();
		// The button in row 9 asks for confirmation before logging out.
		button(settingList(main), 9).performClick();
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(saved.getBoolean(MyTool.AUTOLOGINKEY, true));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
