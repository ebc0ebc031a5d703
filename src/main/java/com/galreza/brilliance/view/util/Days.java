/*
 * Turns a millisecond timestamp into display text. Past or future times more than 30 days away get
 * a full date with the year. Times more than 14 days away get the date without the year. Anything
 * nearer gets relative text in days, hours or minutes.
 */
package com.galreza.brilliance.view.util;

import android.content.res.Resources;

import com.lorverio.android.util.Dates;
import com.galreza.brilliance.R;

import java.util.Date;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.PeriodType;

public class Days {

	/**
	 * Declared long, so the multiples below don't overflow int. For example, oneYear is
	 * 31,536,000,000 ms.
	 */
	public static final long oneDay = 24*60*60*1000;
	public static final long fourteenDays = oneDay*14;
	public static final long thirtyDays = oneDay*30;
	public static final long sixtyDays = oneDay*60;
	public static final long oneYear = oneDay*365;
	

	
	public static String getDaysString(Resources resources, long date, Locale locale) {
		String result;
		long now = System.currentTimeMillis();
		// Comparisons are strict, so a date exactly 30 days away falls into the branch without the
		// year.
		if (date > now + thirtyDays || date < now - thirtyDays) {
			result = Dates.format(new Date(date), "MMM dd, yyyy H:mm");
		} else if (date > now + fourteenDays || date < now - fourteenDays) {
			result = Dates.format(new Date(date), "MMM dd H:mm");
		} else {
			// Each Period has a single field type, so totals are not split into parts. For
			// example, 36 hours ago gives 1 day, which is below 2, so the text becomes "36"
			// followed by the hours-ago string rather than "1 day 12 hours".
			Period diff;

			if (date > now) {
				diff = new Period(now, date, PeriodType.days());
				if (diff.getDays() < 2) {
					diff = new Period(now, date, PeriodType.hours());
					if (diff.getHours() == 0) {
						diff = new Period(now, date, PeriodType.minutes());
						// Under a full minute ahead counts as now.
						if (diff.getMinutes() == 0) {
							result = resources.getString(R.string.now);
						} else {
							result = diff.getMinutes() + " "+ resources.getString(R.string.minutesfromnow);
						}
					} else {
						result = diff.getHours() + " "+ resources.getString(R.string.hoursfromnow);
					}
				} else {
					result = diff.getDays() + " "+ resources.getString(R.string.daysfromnow);
				}
				
			} else {
				diff = new Period(date, now, PeriodType.days());
				if (diff.getDays() < 2) {
					diff = new Period(date, now, PeriodType.hours());
					if (diff.getHours() == 0) {
						diff = new Period(date, now, PeriodType.minutes());
						if (diff.getMinutes() == 0) {
							result = resources.getString(R.string.lessthanoneminuteago);
						} else {
							result = diff.getMinutes() + " "+ resources.getString(R.string.minutesago);
						}
					} else {
						result = diff.getHours() + " "+ resources.getString(R.string.hoursago);
					}
				} else {
					result = diff.getDays() + " "+ resources.getString(R.string.daysago);
				}
			}


		}
		return result;
	}

}
