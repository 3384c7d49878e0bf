/*
 * Exercises DateProc's parsing, formatting and minute/millisecond conversions, and RuntimeUtil's
 * console banner, duration text, timestamp and process id. The expectations are written so they
 * hold whatever the default time zone is.
 */
package com.lanvezo.pas.content.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateAndRuntimeTest
{
    @Test
    public void datesParseAndFormat()
    {
        Calendar c = DateProc.parseCalendar("Mar 5, 2021 13:45:10");
        assertEquals(2021, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(13, c.get(Calendar.HOUR_OF_DAY));

        Date epoch = new Date(0);
        assertEquals("1970-01-01T00:00:00Z", DateProc.toUTCString(epoch));
        // This is the default zone's raw offset in minutes, turned into the +HHMM or -HHMM suffix
        // that the local string must end with. For example, 330 minutes gives +0530.
        int offsetMinutes = TimeZone.getDefault().getRawOffset() / 60000;
        assertTrue(DateProc.toLocalString(epoch).endsWith(String.format("%s%02d%02d",
            offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60)));

        // 119999 ms is just under two minutes, so the conversion truncates to 1.
        assertEquals(1, DateProc.minutesFromMillis(119999));
        assertEquals(120000L, DateProc.minutesToMillis(2));
        assertEquals("", DateProc.toString(null));
        assertTrue(DateProc.millisFromNow(DateProc.parseCalendarFromNow(60000)) > 50000);
    }

    @Test
    public void runtimeBannerDurationAndTimestamp()
    {
        // System.out is swapped for a buffer so the banner can be read back. It is restored in
        // finally so that later output is not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            RuntimeUtil.banner("%s done", "job");
        }
        finally
        {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        assertEquals("-".repeat(60), lines[0]);
        assertEquals(" ".repeat(26) + "job done", lines[1]);

        // 3725250 ms is 1 h 2 min 5.25 s. The duration is measured up to now, so only the part
        // before the fraction is fixed.
        assertTrue(RuntimeUtil.getDuration(System.currentTimeMillis() - 3725250).startsWith("01:02:05."));
        assertTrue(RuntimeUtil.getTimestamp().matches("\\d{4}-\\d{4}_\\d{6}"));
        assertEquals(ProcessHandle.current().pid(), Long.parseLong(RuntimeUtil.getPid()));
    }
}
