/*
 * Drives the background heartbeat service end to end. After a login, a message queued on the
 * server must come back as a notification and be stored both to file and in the static lists.
 * Opening the notification's intent must then show that message in the message tab, even while the
 * network is unreachable. A second message, queued later, is expected once the main looper's clock
 * moves on by a minute.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.hs.util.MyTool;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BTServiceTest extends AppTestBase {

	@Test
	public void heartbeatNotifiesStoresAndOpensTheMessageTabOnItsList() throws Exception {
		// The login fills the session in MyTool before the service is created; the intent it
		// returns is not needed here.
		logIn(GUARDIAN, GUARDIAN_PSW);
		server.device(DEVICE).put("messages", new JSONArray().put(new JSONObject().put("MsgType", 3)
				.put("MsgTitle", "放学通知").put("MsgTime", MessageFragmentTest.daysAgo(0)).put("Content", "提前放学")));
		BTService service = Robolectric.buildService(BTService.class).create().get();
		final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on notification id 110, the id this test expects the heartbeat to use.
				return shadowOf(manager).getNotification(110) != null;
			}
		});
		Notification notification = shadowOf(manager).getNotification(110);
		assertEquals(R.layout.heartbeat_notification, notification.contentView.getLayoutId());
		// whichMes is expected to carry the type of the newest message, 3 here; the wait below
		// expects it back at 0 once the message tab has shown the message.
		assertEquals(3, MyTool.whichMes);
		assertEquals(1, BTService.notifList.size());
		assertEquals(true, MessageFragmentTest.stored("notif").contains("放学通知"));

		MyTool.SWBaseURL = "http://127.0.0.1:1"; // offline when the notification is tapped
		// getSavedIntent unwraps the PendingIntent, so MainActivity starts with exactly what
		// tapping the notification would launch.
		MainActivity main = open(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		ListView list = MessageFragmentTest.list(main.getSupportFragmentManager().findFragmentByTag("message").getView());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MyTool.whichMes == 0 && MessageFragment.notifList.size() == 1;
			}
		});
		assertEquals("放学通知", MessageFragmentTest.title(list, 1));
		// Restored so that the next poll reaches the server again.
		MyTool.SWBaseURL = server.baseUrl();

		server.device(DEVICE).getJSONArray("messages").put(new JSONObject().put("MsgType", 1)
				.put("MsgTitle", "英语作业").put("MsgTime", MessageFragmentTest.daysAgo(0)).put("Content", ""));
		// The new work message is only expected after the looper's clock has been advanced by a
		// minute, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return BTService.workList.size() == 1;
			}
		});
		assertEquals(1, MyTool.whichMes);
		// Checks that none of the requests made above wrote the MD5 hash of the password to the
		// log.
		assertPasswordHashNotLogged(GUARDIAN_PSW);
	}
}
