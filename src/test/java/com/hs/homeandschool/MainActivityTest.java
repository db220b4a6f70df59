/*
 * Tests the main screen that login opens. It checks the tabs shown for the master and for another
 * account, the back key, and the start of the heartbeat service. It also checks the control and
 * about tabs. Failure answers that arrive after the activity is destroyed must not make any
 * network handler throw.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

public class MainActivityTest extends AppTestBase {

	@Test
	public void guardianHasFiveTabsAndOthersThree() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		ShadowTabHost tabs = shadowOf((TabHost) main.findViewById(android.R.id.tabhost));
		// A master account is expected to get all five tabs, and main to start BTService.
		for (String tag : new String[] { "message", "location", "control", "setting", "about" }) {
			assertNotNull(tag, tabs.getSpecByTag(tag));
		}
		assertEquals(BTService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		MainActivity other = logInToMain("13800000002", "654321");
		tabs = shadowOf((TabHost) other.findViewById(android.R.id.tabhost));
		assertNotNull(tabs.getSpecByTag("message"));
		assertNotNull(tabs.getSpecByTag("location"));
		assertNotNull(tabs.getSpecByTag("about"));
		// Another account gets no control or setting tab.
		assertNull(tabs.getSpecByTag("control"));
		assertNull(tabs.getSpecByTag("setting"));
	}

	@Test
	public void backKeySendsTheTaskToTheBack() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		// onKeyDown returning true means the back key was handled: the task moves to the back
		// instead of the activity finishing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void failureAnswersAfterMainClosesAreDropped() throws Exception {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, logIn(GUARDIAN, GUARDIAN_PSW)).setup();
		// Each tab is shown once, so its fragment and handlers exist before the activity is
		// destroyed.
		MessageFragment message = (MessageFragment) showTab(controller.get(), "message");
		LocationFragment location = (LocationFragment) showTab(controller.get(), "location");
		SettingFragment setting = (SettingFragment) showTab(controller.get(), "setting");
		controller.pause().stop().destroy();
		// The fragment is detached now, so getActivity in a handler returns null.
		assertNull(setting.getActivity());
		// As android-async-http hands on an error status that carries a JSON body
		for (JsonHttpResponseHandler handler : new JsonHttpResponseHandler[] { message.loadDataHandler,
				location.loadDataHandler, location.erailHandler, location.realHandler, setting.loadDataHandler,
				setting.erailHandler }) {
			// Each handler gets a failure after the activity is gone; the test passes if none of
			// them throws.
			handler.onFailure(new IOException("500"), new JSONObject().put("result", "false"));
		}
	}

	@Test
	public void controlAndAboutTabsOpen() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		View control = showTab(main, "control").getView();
		// The control tab's title shows the student name, since this guardian's session has one.
		assertEquals("王小明", ((TextView) control.findViewById(R.id.titleView)).getText().toString());
		View about = showTab(main, "about").getView();
		// The about text is the app name, a space and the version name from the package info.
		assertEquals("家校 1.0", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
	}
}
