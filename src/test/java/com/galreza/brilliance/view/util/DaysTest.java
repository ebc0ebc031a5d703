/*
 * Checks Days.getDaysString in Locale.US at offsets from the current clock, past and future. Up to
 * at least four days the text is relative: "now" or "less than a minute ago" under a minute, whole
 * minutes, hours up to at least 36, then days. Twenty days gives a month, day and time, and forty
 * days adds the year.
 */
package com.galreza.brilliance.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaysTest {

	private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	@Test
	public void relativeWithinTwoWeeksThenDateThenDateWithYear() {
		assertEquals("less than a minute ago", days(-20 * 1000L));
		// The extra seconds or minute keep each case clear of a unit boundary while the clock
		// moves; 5 min 20 s must still read "5 minutes", so the value is rounded down.
		assertEquals("5 minutes ago", days(-5 * MINUTE - 20000));
		assertEquals("3 hours ago", days(-3 * HOUR - MINUTE));
		assertEquals("36 hours ago", days(-36 * HOUR - MINUTE));
		assertEquals("3 days ago", days(-3 * DAY - HOUR));
		assertEquals("now", days(20 * 1000L));
		assertEquals("10 minutes from now", days(10 * MINUTE + 20000));
		assertEquals("5 hours from now", days(5 * HOUR + MINUTE));
		assertEquals("4 days from now", days(4 * DAY + HOUR));

		// Three-letter month, two-digit day and a one- or two-digit hour; the long form adds a
		// comma and a four-digit year.
		String shortDate = "[A-Z][a-z]{2} \\d{2} \\d{1,2}:\\d{2}";
		String longDate = "[A-Z][a-z]{2} \\d{2}, \\d{4} \\d{1,2}:\\d{2}";
		assertTrue(days(-20 * DAY).matches(shortDate));
		assertTrue(days(20 * DAY).matches(shortDate));
		assertTrue(days(-40 * DAY).matches(longDate));
		assertTrue(days(40 * DAY).matches(longDate));
	}

	private static String days(long fromNow) {
		return Days.getDaysString(RuntimeEnvironment.getApplication().getResources(),
				System.currentTimeMillis() + fromNow, Locale.US);
	}
}
