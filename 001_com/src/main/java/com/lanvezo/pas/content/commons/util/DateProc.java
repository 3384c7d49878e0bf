/*
 * Converts between date strings, Date, Calendar and millisecond counts, and formats times as local
 * text with a numeric offset or as UTC text ending in 'Z'. The static block works out the offset
 * string once from the default time zone. toLocalString reuses it on every call, as both
 * formatting methods reuse the shared formatter fields.
 */
package com.lanvezo.pas.content.commons.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateProc
{
    /**
     * Date(String) is the deprecated parser, which reads the text as local time unless it names a
     * zone.
     */
    public static Date parseDate(String time)
    {
        // constructor takes local time zone into account
        return new Date(time);
    }

    public static Calendar parseCalendar(String time)
    {
        Date d = parseDate(time);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    public static String toString(Calendar c)
    {
        if (c == null)
            return "";

        Date d = new Date(c.getTimeInMillis());
        return java.text.DateFormat.getDateTimeInstance().format(d);
    }

    /**
     * 
     * @param time
     * @return the number of milliseconds between now and the passed time
     */
    public static long millisFromNow(Calendar time)
    {
        // Positive for times in the future, negative for times in the past.
        long diff = time.getTimeInMillis() - System.currentTimeMillis();
        return diff;
    }

    /**
     * 
     * @param millis
     *            duration in milliseconds
     * @return time expressed in minutes
     */
    public static int minutesFromMillis(long millis)
    {
        // Integer division truncates toward zero: 90000 gives 1, and -90000 gives -1.
        return (int) (millis / 60000);
    }

    public static Calendar toCalendar(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static long minutesToMillis(int minutes)
    {
        return 60000L * minutes;
    }

    public static Calendar parseCalendarFromNow(long millisToDelay)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((System.currentTimeMillis() + millisToDelay));
        return c;
    }

    static DateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static DateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static String tzOffset;

    static
    {
        // static initializer, runs first time class is used
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        TimeZone tz = TimeZone.getDefault();
        // returns raw offset, not taking into account DST
        int offset_mins = minutesFromMillis(tz.getRawOffset());
        String sign = "+";
        if (offset_mins < 0)
        {
            sign = "-";
            offset_mins = -offset_mins;
        }
        int hrs = offset_mins / 60;
        int mins = offset_mins % 60;
        tzOffset = String.format("%s%02d%02d", sign, hrs, mins);
    }

    public static String toLocalString(Date d)
    {
        // The appended offset is the raw offset fixed at class load, not one worked out for d's
        // own instant.
        return localFormatter.format(d) + tzOffset;
    }

    public static String toUTCString(Date d)
    {
        return utcFormatter.format(d);
    }
}
