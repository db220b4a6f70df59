/*
 * Tests the message tab. Server messages are split into work, time and notice lists by MsgType.
 * Each list is stored per device in a file named by the device number and the list name, and old
 * messages are dropped by age. The tests also cover pulling the list down to fetch more, opening a
 * message to mark it read, and switching to another bound device. The ad banner's paging, dots and
 * links are checked as well. Helpers build message times relative to now, read the stored files,
 * and wait for the work list to fill.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hs.homeandschool.common.AdsItemView;
import com.hs.util.MyTool;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageFragmentTest extends AppTestBase {

	static String daysAgo(int days) {
		// Subtracts whole days from now; the L keeps days times 86400000 in long arithmetic, since
		// 40 days is 3,456,000,000 ms, past the int limit of 2,147,483,647.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	static String stored(String list) throws Exception {
		// Reads a list's file in STORE, named by the device number followed by the list name, as
		// UTF-8.
		return new String(Files.readAllBytes(new File(STORE, DEVICE + list).toPath()), "UTF-8");
	}

	/** Logs in and waits until the message tab has its messages from the server. */
	static View messageTab(MainActivity main) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Ready once the static work list holds any message, which needs the first load to
				// have finished.
				return MessageFragment.workList.size() > 0;
			}
		});
		return main.getSupportFragmentManager().findFragmentByTag("message").getView();
	}

	static ListView list(View tab) {
		// The pull-to-refresh view wraps the ListView whose adapter holds the messages.
		return ((PullToRefreshListView) tab.findViewById(R.id.mesListView)).getRefreshableView();
	}

	static String title(ListView list, int position) throws Exception {
		// Adapter items are the message JSON objects, so the title comes straight from MsgTitle.
		return ((JSONObject) list.getAdapter().getItem(position)).getString("MsgTitle");
	}

	@Test
	public void messagesAreSplitByTypeAndKeptForTheirDays() throws Exception {
		JSONArray work = new JSONArray()
				.put(new JSONObject().put("MsgType", 1).put("MsgTitle", "旧作业").put("MsgTime", daysAgo(40))
						.put("Content", "").put("isRead", true))
				.put(new JSONObject().put("MsgType", 1).put("MsgTitle", "昨天作业").put("MsgTime", daysAgo(1))
						.put("Content", "").put("isRead", true));
		// Stores two read work messages, 40 days and 1 day old, before login, so that loading has
		// to merge them with the server's.
		STORE.mkdirs();
		Files.write(new File(STORE, DEVICE + "work").toPath(), work.toString().getBytes("UTF-8"));

		View tab = messageTab(logInToMain(GUARDIAN, GUARDIAN_PSW));
		ListView list = list(tab);
		// Two work messages are expected: the server's newest at position 1 and yesterday's stored
		// one at 2, with the 40-day-old one gone from the list and the file.
		assertEquals(2, MessageFragment.workList.size());
		assertEquals("数学作业", title(list, 1));
		assertEquals("昨天作业", title(list, 2));
		assertEquals(1, MessageFragment.timeList.size());
		assertEquals(1, MessageFragment.notifList.size());
		assertTrue(stored("time").contains("到校"));
		assertTrue(stored("notif").contains("家长会"));
		assertFalse(stored("work").contains("旧作业"));
		// The fetch is expected to empty the server's message queue.
		assertEquals(0, server.device(DEVICE).getJSONArray("messages").length());

		Button timeButton = (Button) tab.findViewById(R.id.timebtn);
		timeButton.performClick();
		assertEquals("到校", title(list, 1));
		// The selected type button is expected to turn orange.
		assertEquals(tab.getResources().getColor(R.color.hsOrangeColor), timeButton.getCurrentTextColor());
		tab.findViewById(R.id.notifbtn).performClick();
		assertEquals("家长会", title(list, 1));
	}

	@Test
	public void pullingDownFetchesNewMessages() throws Exception {
		View tab = messageTab(logInToMain(GUARDIAN, GUARDIAN_PSW));
		server.device(DEVICE).getJSONArray("messages").put(new JSONObject().put("MsgType", 1)
				.put("MsgTitle", "语文作业").put("MsgTime", daysAgo(0)).put("Content", "背诵"));
		PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.mesListView);
		long now = SystemClock.uptimeMillis();
		// Finger positions for down, three moves and up: a drag of 890 pixels down from near the
		// top, released at the bottom.
		float[] ys = { 10, 60, 100, 900, 900 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events share one down time and are spaced 10 ms apart, as in a real gesture.
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, action, 100, ys[i], 0));
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MessageFragment.workList.size() == 2;
			}
		});
		assertEquals("语文作业", title(list(tab), 1));
	}

	@Test
	public void tappingAMessageShowsItAndMarksItRead() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		ListView list = list(messageTab(main));
		ImageView mark = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.msgImageView);
		// An unread message shows the green mark; after it is opened, the mark is expected to be
		// gray.
		assertEquals(R.drawable.green, shadowOf(mark.getBackground()).getCreatedFromResId());

		// With nothing scrolled, getChildAt(1) is the row for adapter position 1.
		list.performItemClick(list.getChildAt(1), 1, 0);
		MessDetailActivity detail = open(MessDetailActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("数学作业", ((TextView) detail.findViewById(R.id.mesTitle)).getText().toString());
		assertEquals("2026-12-15 16:00:00", ((TextView) detail.findViewById(R.id.mesTime)).getText().toString());
		assertEquals("练习册第12页", ((TextView) detail.findViewById(R.id.mesDetail)).getText().toString());
		mark = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.msgImageView);
		assertEquals(R.drawable.gray, shadowOf(mark.getBackground()).getCreatedFromResId());
		// The read flag is expected to be written to the work file as well.
		assertTrue(stored("work").contains("\"isRead\":true"));
	}

	@Test
	public void switchingDeviceReopensMainForTheChosenOneWithOnlyItsMessages() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		// The right button opens a chooser of bound devices; a message is queued for the second
		// device before that device is chosen.
		messageTab(main).findViewById(R.id.rightBtn).performClick();
		server.device("15900000002").getJSONArray("messages").put(new JSONObject().put("MsgType", 1)
				.put("MsgTitle", "美术作业").put("MsgTime", daysAgo(0)).put("Content", "画一幅画"));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 1 is expected to switch the session to the second device, whose student
		// differs and for which this account is not master, and to finish main.
		shadowOf(choose).clickOnItem(1);
		assertEquals("15900000002", MyTool.deviceNum);
		assertEquals("王小红", MyTool.stuName);
		assertFalse(MyTool.master);
		assertTrue(main.isFinishing());

		// Main is reopened from the intent the old one started; its lists are expected to hold the
		// second device's message only, with nothing left from the first device.
		ListView list = list(messageTab(open(MainActivity.class, shadowOf(main).getNextStartedActivity())));
		assertEquals("美术作业", title(list, 1));
		assertEquals(1, MessageFragment.workList.size());
		assertTrue(MessageFragment.timeList.isEmpty());
		assertTrue(MessageFragment.notifList.isEmpty());
		// A time file holding an empty JSON array is expected even though this device has no time
		// messages.
		assertEquals("[]", new String(Files.readAllBytes(new File(STORE, "15900000002time").toPath()), "UTF-8"));
	}

	@Test
	public void adBannerShowsServerPicturesSwitchesAndOpensTheLink() throws Exception {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, logIn(GUARDIAN, GUARDIAN_PSW)).setup();
		MainActivity main = controller.get();
		View tab = messageTab(main);
		final ViewPager pager = (ViewPager) tab.findViewById(R.id.vp_contain);
		LinearLayout dots = (LinearLayout) tab.findViewById(R.id.iv_image);
		// The banner has four pages and four dots, with the first dot hidden.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertEquals(View.GONE, dots.getChildAt(0).getVisibility());
		AdsItemView first = null;
		// Walking the children backwards leaves first at the lowest-index AdsItemView among the
		// attached pages.
		for (int i = pager.getChildCount() - 1; i >= 0; i--) {
			if (pager.getChildAt(i) instanceof AdsItemView) {
				first = (AdsItemView) pager.getChildAt(i);
			}
		}
		final AdsItemView ad = first;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The picture loads in the background; a BitmapDrawable shows that it has arrived.
				return ad.getDrawable() instanceof BitmapDrawable;
			}
		});

		int page = pager.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six seconds of looper time are expected to advance one page, with page 2 wrapping back
		// to 1: from page 1 it moves to 2, and from 2 back to 1.
		assertEquals(page == 2 ? 1 : page + 1, pager.getCurrentItem());
		// The dot for the new current page is expected to be drawn white.
		assertEquals(R.drawable.circle_white,
				shadowOf(dots.getChildAt(pager.getCurrentItem()).getBackground()).getCreatedFromResId());

		// Tapping an ad is expected to open its URL with ACTION_VIEW.
		ad.performClick();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(ad.getUrl(), browse.getDataString());
		assertTrue(ad.getUrl().startsWith("http://www.example."));
		// Every other attached ad view is clicked too, and the last activity started is expected
		// to carry the other ad's link.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof AdsItemView && pager.getChildAt(i) != ad) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals("https://www.example.org/", shadowOf(main).getNextStartedActivity().getDataString());

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// After destroy, another six seconds must leave nothing scheduled on the main looper, so
		// the banner's paging stops with the activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
