/*
 * Unit checks on MyTool's static helpers: the number-to-character mapping, the time-stamped serial
 * built from it, the MD5 forms of a password, the window of recent days for messages, the map zoom
 * level for a distance, and stripping of direction letters from coordinates.
 */
package com.hs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyToolTest {

	@Test
	public void changeFormatMapsNumbersToOneCharacter() {
		// 0–9 map to digits, 10–35 to lower-case letters and 36–61 to upper-case letters. Anything
		// past 61 gives an empty string.
		assertEquals("0", MyTool.changeFormat(0));
		assertEquals("9", MyTool.changeFormat(9));
		assertEquals("a", MyTool.changeFormat(10));
		assertEquals("z", MyTool.changeFormat(35));
		assertEquals("A", MyTool.changeFormat(36));
		assertEquals("Z", MyTool.changeFormat(61));
		assertEquals("", MyTool.changeFormat(62));
	}

	private static String sn(Calendar now) {
		// This rebuilds the expected serial. The year is counted from 2000, the zero-based month
		// is offset by 13 and the hour by 12. For example, 23:59 gives 35 → "z" for the hour and
		// 59 → "X" for the minute.
		return MyTool.changeFormat(now.get(Calendar.YEAR) - 2000) + MyTool.changeFormat(now.get(Calendar.MONTH) + 13)
				+ MyTool.changeFormat(now.get(Calendar.DAY_OF_MONTH))
				+ MyTool.changeFormat(now.get(Calendar.HOUR_OF_DAY) + 12) + MyTool.changeFormat(now.get(Calendar.MINUTE))
				+ MyTool.changeFormat(now.get(Calendar.SECOND));
	}

	@Test
	public void snEncodesTheCurrentTime() {
		// Reading the clock before and after the call lets the test pass even if the second
		// changes during SNData.
		Calendar before = Calendar.getInstance();
		String sn = MyTool.SNData();
		Calendar after = Calendar.getInstance();
		assertTrue(sn, sn.equals(sn(before)) || sn.equals(sn(after)));
	}

	@Test
	public void md5KeepsTheMiddleSixteenHexDigits() {
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", MyTool.getMd5_32Bit_String("123456"));
		// The 16-digit form is characters 8 through 23 of the 32-digit form.
		assertEquals("49BA59ABBE56E057", MyTool.getMd5_16Bit_String("123456"));
	}

	private static String daysAgo(double days) {
		// This converts a day count, which may be fractional, to milliseconds before now. A
		// negative count gives a time in the future.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - (long) (days * 86400000L)));
	}

	@Test
	public void timeWindowKeepsMessagesOfTheLastDays() {
		// A margin of 0.1 day on each side of MESINTERVAL shows where the window ends. The last
		// case shows that future times are kept too.
		assertTrue(MyTool.timeIntervalFrom(daysAgo(MyTool.MESINTERVAL - 0.1)));
		assertFalse(MyTool.timeIntervalFrom(daysAgo(MyTool.MESINTERVAL + 0.1)));
		assertTrue(MyTool.timeIntervalFrom(daysAgo(-1)));
	}

	@Test
	public void mapLevelFollowsTheDistance() {
		// Distances of 100 and 125 both give level 19. 64000 is 512 times 125 and gives level 10,
		// and 300 falls in between at 17.8.
		assertEquals(19, MyTool.baiduLevel(100), 0);
		assertEquals(19, MyTool.baiduLevel(125), 0);
		assertEquals(17.8, MyTool.baiduLevel(300), 1e-5);
		assertEquals(10, MyTool.baiduLevel(64000), 0);
	}

	@Test
	public void directionLettersAreStripped() {
		assertEquals("39.9087", MyTool.filterLineData("N39.9087"));
		assertEquals("116.3975", MyTool.filterLineData("E116.3975"));
		// The leading letter is removed while the minus sign is kept, so the result still parses
		// as a negative number.
		assertEquals(-33.5, Double.parseDouble(MyTool.filterLineData("S-33.5")), 0);
	}
}
