/*
 * Covers the change-password screen in its two modes. Setting row 8 changes the app account's
 * password, and row 7 changes the device's password on the server. Each test fills the three
 * fields through submit and waits for the toast the screen is expected to show.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.hs.util.MyTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePswdActivityTest extends AppTestBase {

	/**
	 * Always types the same new password, so only the old password and the confirmation vary; the
	 * wait ends when the latest toast matches, and waitUntil fails the test after ten seconds
	 * otherwise.
	 */
	static void submit(final ChangePswdActivity change, String old, String again, final String toast) throws Exception {
		((EditText) change.findViewById(R.id.oloPswdText)).setText(old);
		((EditText) change.findViewById(R.id.newPswdText)).setText("246810");
		((EditText) change.findViewById(R.id.newPswdTextAgain)).setText(again);
		change.findViewById(R.id.submitButton).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void appPasswordIsChangedAndSavedForLogin() throws Exception {
		ChangePswdActivity change = open(ChangePswdActivity.class, SettingFragmentTest.settingRow(8));
		submit(change, GUARDIAN_PSW, "246810", "操作成功!");
		assertEquals("246810", server.account(GUARDIAN).getString("password"));
		// The new password is expected in the saved preferences and in MyTool as well as on the
		// server.
		assertEquals("246810", change.getSharedPreferences(MyTool.TAG, 0).getString(MyTool.USERPSW, ""));
		assertEquals("246810", MyTool.userPsw);
		assertPasswordHashNotLogged(GUARDIAN_PSW);
	}

	@Test
	public void devicePasswordIsChanged() throws Exception {
		ChangePswdActivity change = open(ChangePswdActivity.class, SettingFragmentTest.settingRow(7));
		submit(change, "0000", "246810", "操作成功!");
		assertEquals("246810", server.device(DEVICE).getString("password"));
		// Changing the device password must leave the account's password untouched.
		assertEquals(GUARDIAN_PSW, server.account(GUARDIAN).getString("password"));
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		ChangePswdActivity change = open(ChangePswdActivity.class, SettingFragmentTest.settingRow(7));
		// Three refusals in turn: an empty old password, a confirmation that differs, and a wrong
		// old password; afterwards the device password is still 0000 and the screen stays open.
		submit(change, "", "246810", "请完善信息!");
		submit(change, "0000", "246811", "两次输入的密码不同!");
		submit(change, "9999", "246810", "原始密码错误,请重新输入.");
		assertEquals("0000", server.device(DEVICE).getString("password"));
		assertFalse(change.isFinishing());
	}
}
