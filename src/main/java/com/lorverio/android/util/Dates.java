package com.lorverio.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers, with SimpleDateFormat patterns in the default locale and time zone.
 *
 */
public class Dates {

	/**
	 * Format a date.
	 * @param date date
	 * @param pattern SimpleDateFormat pattern
	 * @return formatted date
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parse a date. Text after the matched pattern (a time zone, say) is ignored.
	 * @param text date text
	 * @param pattern SimpleDateFormat pattern
	 * @return date, or null when text is null or can't be parsed
	 */
	public static Date parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

}
