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

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class MainActivityTest extends AppTestBase {

	@Test
	public void guardianHasFiveTabsAndOthersThree() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		ShadowTabHost tabs = shadowOf((TabHost) main.findViewById(android.R.id.tabhost));
		for (String tag : new String[] { "message", "location", "control", "setting", "about" }) {
			assertNotNull(tag, tabs.getSpecByTag(tag));
		}
		assertEquals(BTService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		MainActivity other = logInToMain("13800000002", "654321");
		tabs = shadowOf((TabHost) other.findViewById(android.R.id.tabhost));
		assertNotNull(tabs.getSpecByTag("message"));
		assertNotNull(tabs.getSpecByTag("location"));
		assertNotNull(tabs.getSpecByTag("about"));
		assertNull(tabs.getSpecByTag("control"));
		assertNull(tabs.getSpecByTag("setting"));
	}

	@Test
	public void backKeySendsTheTaskToTheBack() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void controlAndAboutTabsOpen() throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		View control = showTab(main, "control").getView();
		assertEquals("王小明", ((TextView) control.findViewById(R.id.titleView)).getText().toString());
		View about = showTab(main, "about").getView();
		assertEquals("家校 1.0", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
	}
}
