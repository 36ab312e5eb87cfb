/*
 * Formats dates for display by the device's own date and time settings, and gives the start of the
 * current day.
 */
package com.velveria.tdlink.tm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.text.format.DateFormat;

public class DateUtils {

	/**
	 * The date in the device's date format, with the short weekday before it and the time after
	 * it when asked.
	 */
	public static String getDateString(Context context, Locale locale, Date date, boolean isShowWeekDay, boolean isShowTime) {
		String result = DateFormat.getDateFormat(context).format(date);
		if (isShowWeekDay) {
			// With an English locale this puts a short weekday such as "Mon" before the date; the
			// weekday follows the given locale, while the date follows the device's format.
			result = new SimpleDateFormat("EEE", locale).format(date) + " " + result;
		}
		if (isShowTime) {
			// The time comes after a space, so with both flags the order is weekday, date, time.
			result = result + " " + getTimeString(context, date);
		}
		return result;
	}

	/**
	 * The time in the device's 12 or 24 hour format.
	 */
	public static String getTimeString(Context context, Date date) {
		return DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * Today at 00:00:00.000.
	 */
	public static Date getCurrentDateToDateObj() {
		// Calendar.getInstance uses the default time zone, so this is local midnight, and getTime
		// gives that instant.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
