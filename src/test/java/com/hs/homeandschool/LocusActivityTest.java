/*
 * Tests the map screen opened from the first two rows of the location tab. Row 0 shows the child's
 * current position, and row 1 shows the path for a chosen day. Map centres are compared in degrees
 * after converting from microdegrees. Overlays are counted to tell when points have been drawn.
 */
package com.hs.homeandschool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hs.util.MyTool;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LocusActivityTest extends AppTestBase {

	/**
	 * Logs in again and waits for the location tab's fences before tapping, so every test starts
	 * from a fresh main screen.
	 */
	static LocusActivity openRow(int position) throws Exception {
		MainActivity main = logInToMain(GUARDIAN, GUARDIAN_PSW);
		return open(LocusActivity.class,
				LocationFragmentTest.tapRow(main, LocationFragmentTest.locationTab(main), position));
	}

	static void assertCentre(MapView map, double lat, double lng) {
		GeoPoint centre = map.getMapCenter();
		// getLatitudeE6 is in millionths of a degree, so 39908700 divided by 1E6 gives 39.9087.
		assertEquals(lat, centre.getLatitudeE6() / 1E6, 1e-6);
		assertEquals(lng, centre.getLongitudeE6() / 1E6, 1e-6);
	}

	static void waitForOverlays(final MapView map, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.getOverlays().size() == count;
			}
		});
	}

	@Test
	public void currentLocationCentresOnTheChild() throws Exception {
		LocusActivity locus = openRow(0);
		MapView map = (MapView) locus.findViewById(R.id.bmapsView);
		// One overlay is expected for the child's position once the answer has arrived.
		waitForOverlays(map, 1);
		assertEquals("位置查询", ((TextView) locus.findViewById(R.id.titleView)).getText().toString());
		assertCentre(map, 39.9087, 116.3975);
		// Showing the current position is also expected to record its latitude in MyTool.lastLat.
		assertEquals(39.9087, MyTool.lastLat, 1e-9);

		// Pressing the right button is expected to bring the overlay count to two.
		locus.findViewById(R.id.rightBtn).performClick();
		waitForOverlays(map, 2);
	}

	@Test
	public void daysPathShowsThePointsOfTheChosenDay() throws Exception {
		LocusActivity locus = openRow(1);
		MapView map = (MapView) locus.findViewById(R.id.bmapsView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MyTool.lastLat != 0;
			}
		});
		// With no points for today, a toast reports no data, the map centres on the last known
		// position, and nothing is drawn.
		assertEquals("暂无数据.", ShadowToast.getTextOfLatestToast());
		assertCentre(map, 39.9087, 116.3975);
		assertEquals(0, map.getOverlays().size());

		View timeButton = locus.findViewById(R.id.timeButton);
		assertEquals(View.VISIBLE, timeButton.getVisibility());
		timeButton.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 11 shows as 12 in the button text through the +1
		// in DateTimePickerDialog.
		picker.updateDate(2026, 11, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2026-12-15", ((TextView) locus.findViewById(R.id.buttonText)).getText().toString());
		waitForOverlays(map, 2);
		// Two overlays are expected for the chosen day's path, centred on a point other than the
		// last known position.
		assertCentre(map, 39.9001, 116.3901);
	}
}
