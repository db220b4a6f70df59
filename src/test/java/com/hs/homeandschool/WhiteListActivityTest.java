/*
 * Tests the white-list screen, which is opened from row 6 of the setting tab and edits the
 * device's list of allowed contacts. Entries are added or changed through a separate edit screen.
 * The edit helper opens that screen from the intent the list started and hands its result back the
 * way Android would. The list adapter always has one extra last row holding the save button, so a
 * list of n entries has n + 1 rows. The tests check adding, editing, deleting, the cap on adding,
 * an empty save, the unsaved-changes prompt and refused input.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WhiteListActivityTest extends AppTestBase {

	/** Opens the white list from the setting tab and waits until it has the server's list. */
	static WhiteListActivity whiteList(final int size) throws Exception {
		final WhiteListActivity white = open(WhiteListActivity.class, SettingFragmentTest.settingRow(6));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The expected count is one more than the entries because of the save row. For
				// example, 2 entries give 3 rows.
				return list(white).getAdapter().getCount() == size + 1;
			}
		});
		return white;
	}

	static ListView list(WhiteListActivity white) {
		return (ListView) white.findViewById(R.id.listView);
	}

	static String name(WhiteListActivity white, int position) {
		ListView list = list(white);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textLabel)).getText().toString();
	}

	/** Fills the edit screen that the white list opened, and hands its answer back. */
	static EditWhiteListActivity edit(WhiteListActivity white, String name, String phone, int button) {
		// This takes the intent the white list started last, so call it once for each edit screen
		// the white list opens.
		Intent request = shadowOf(white).getNextStartedActivity();
		EditWhiteListActivity edit = open(EditWhiteListActivity.class, request);
		((EditText) edit.findViewById(R.id.nameText)).setText(name);
		((EditText) edit.findViewById(R.id.numText)).setText(phone);
		edit.findViewById(button).performClick();
		// A refused entry, such as an empty field, leaves the edit screen open. In that case no
		// result is delivered and the list stays as it was.
		if (edit.isFinishing()) {
			// This feeds the edit screen's result code and intent back to the white list under the
			// intent that opened it.
			shadowOf(white).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		}
		return edit;
	}

	void save(WhiteListActivity white, final int size) throws Exception {
		ListView list = list(white);
		// The last row holds the save button, so it is found from the adapter count and not from a
		// fixed position.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The test waits for both the success toast and the server's list length, so the
				// check holds only once the server has stored the list.
				return "操作成功!".equals(ShadowToast.getTextOfLatestToast())
						&& server.device(DEVICE).getJSONArray("whitelist").length() == size;
			}
		});
	}

	@Test
	public void entriesAreAddedEditedDeletedAndSaved() throws Exception {
		WhiteListActivity white = whiteList(2);
		assertEquals("妈妈", name(white, 0));

		white.findViewById(R.id.rightBtn).performClick();
		// The new entry is appended after the two loaded ones, at position 2.
		edit(white, "舅舅", "13800000005", R.id.submitButton);
		list(white).performItemClick(null, 0, 0);
		edit(white, "妈妈2", "13800000002", R.id.submitButton);
		list(white).performItemClick(null, 1, 0);
		// On the edit screen, rightBtn deletes the entry. Removing position 1 shifts the new entry
		// up, which leaves it at position 1.
		edit(white, "爷爷", "13800000004", R.id.rightBtn);
		assertEquals("妈妈2", name(white, 0));
		assertEquals("舅舅", name(white, 1));

		save(white, 2);
		JSONArray saved = server.device(DEVICE).getJSONArray("whitelist");
		assertEquals("妈妈2", saved.getJSONObject(0).getString("name"));
		assertEquals("13800000005", saved.getJSONObject(1).getString("phone"));
		// A fresh login reads the list back from the server, which shows that the edits were saved
		// and not just kept on screen.
		assertEquals("舅舅", name(whiteList(2), 1));
	}

	@Test
	public void addIsHiddenAtFiveEntries() throws Exception {
		WhiteListActivity white = whiteList(2);
		View add = white.findViewById(R.id.rightBtn);
		// The list starts with 2 entries, so the loop adds the 3rd, 4th and 5th. The add button
		// must be visible before each add and hidden after the fifth.
		for (int i = 3; i <= 5; i++) {
			assertEquals(View.VISIBLE, add.getVisibility());
			add.performClick();
			edit(white, "亲友" + i, "1380000001" + i, R.id.submitButton);
		}
		assertEquals(View.INVISIBLE, add.getVisibility());
	}

	@Test
	public void emptyListIsSentAsOneBlankEntry() throws Exception {
		WhiteListActivity white = whiteList(2);
		for (int i = 0; i < 2; i++) {
			// Deleting position 0 twice removes both loaded entries.
			list(white).performItemClick(null, 0, 0);
			edit(white, "", "", R.id.rightBtn);
		}
		save(white, 0);
	}

	@Test
	public void leavingWithUnsavedChangesAsksToSave() throws Exception {
		WhiteListActivity white = whiteList(2);
		white.findViewById(R.id.rightBtn).performClick();
		edit(white, "舅舅", "13800000005", R.id.submitButton);
		// leftBtn leaves the screen. Because an entry was added but not saved, leaving first asks
		// whether to save.
		white.findViewById(R.id.leftBtn).performClick();
		assertEquals("退出此页面前是否保存?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Confirming saves the two loaded entries plus the new one.
				return server.device(DEVICE).getJSONArray("whitelist").length() == 3;
			}
		});
	}

	@Test
	public void emptyNameOrNumberIsRefused() throws Exception {
		WhiteListActivity white = whiteList(2);
		white.findViewById(R.id.rightBtn).performClick();
		EditWhiteListActivity edit = edit(white, "舅舅", "", R.id.submitButton);
		assertEquals("请完善信息!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// Three rows means the original 2 entries plus the save row, so the refused entry was not
		// added.
		assertEquals(3, list(white).getAdapter().getCount());
	}
}
