package com.lanvezo.pas.content.commons.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateProc {

	/**
	 * Date(String) throws IllegalArgumentException for text it cannot parse.
	 */
	public static Date parseDate(String time) {
		return new java.util.Date(time);
	}

	public static Calendar parseCalendar(String time) {
		Date d = parseDate(time);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	public static String toString(Calendar c) {
		if (c == null)
			return "";
		
		Date d = new Date(c.getTimeInMillis());
		
		// Formats in the default locale and time zone; null yields an empty string.
		return DateFormat.getDateTimeInstance().format(d);
	}

	public static long millisFromNow(Calendar time) {
		// Negative when the given time is already past.
		long diff = time.getTimeInMillis() - System.currentTimeMillis();
		return diff;
	}

	public static int minutesFromMillis(long millis) {
		// Truncates toward zero: 119999 ms gives 1, and -90000 ms gives -1.
		return (int) (millis / 60000L);
	}

	public static Calendar toCalendar(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public static long minutesToMillis(int minutes) {
		// Long arithmetic avoids int overflow: 60000 minutes gives 3,600,000,000 ms.
		return 60000L * minutes;
	}

	/**
	 * Returns a calendar set to the given number of milliseconds from now
	 * 
	 * @param millisToDelay
	 */
	public static Calendar parseCalendarFromNow(long millisToDelay) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + millisToDelay);
		return c;
	}

}
