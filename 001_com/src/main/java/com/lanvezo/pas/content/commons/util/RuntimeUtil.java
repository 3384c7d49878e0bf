package com.lanvezo.pas.content.commons.util;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class RuntimeUtil
{
    /**
     * Print a banner with pid
     * 
     * @param name
     */
    public static void printProcessBanner(String name)
    {

        banner("%s Process ID: (%s)", name, getPid());
    }

    /**
     * Return the total memory expressed as String in MB
     * 
     * @return
     */
    public static String getTotalMemoryInMB()
    {
        NumberFormat formatter = new DecimalFormat("###,###,###,###");
        long bytes = Runtime.getRuntime().totalMemory();
        // Integer division truncates, so 1,572,864 bytes gives 1. The result is printed with
        // grouping, for example "2,048".
        long mbytes = bytes / (1024 * 1024);
        return formatter.format(mbytes);
    }

    public static String getPid()
    {
        // Takes the part before '@' of the runtime name, which is commonly "pid@host". With no
        // '@', the whole name is returned.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        return pid;
    }

    /**
     * Calculates and returns the duration in HH:mm:ss.MMM between a start time and now
     * 
     * @param start
     * @return The time duration in human readable string format
     */
    public static String getDuration(long start)
    {
        long now = System.currentTimeMillis();

        // Example: 3,725,250 ms elapsed gives 3725 s, shown as "01:02:05.250". Hours are not
        // capped at 24.
        long duration = (now - start) / 1000;
        long hours = duration / 3600;
        long minutes = duration % 3600 / 60;
        long seconds = duration % 60;
        long millis = (now - start) % 1000;

        String s = String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
        return s;
    }

    /*
     * Return format as: yyyy-MMdd_HHmmss
     */
    public static String getTimestamp()
    {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        String format = "%04d-%02d%02d_%02d%02d%02d";

        String timestamp = String.format(format, year, month, day, hour, minute, second);
        return timestamp;
    }

    /**
     * Allows twice as many IO threads as available cores
     * 
     * @return
     */
    public static int maxThreadsIO()
    {
        return Runtime.getRuntime().availableProcessors() * 2;
    }

    /**
     * Limit CPU bound process threads to match available cores
     * 
     * @return
     */
    public static int maxThreadsCPU()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Render a banner message to System.out console
     * 
     * @param message
     *            String message to print
     * @param args
     *            uses a varargs format argument
     */
    public static void banner(String message, Object... args)
    {
        int width = 60;
        char hrChar = '-';
        StringBuilder hr = new StringBuilder();
        for (int i = 0; i < width; i++)
            hr.append(hrChar);

        StringBuilder body = new StringBuilder(String.format(message, args));
        // Centres the text in 60 columns. A 20-character message gets 20 leading spaces; one
        // longer than 60 gets none.
        int padCount = (width - body.length()) / 2;
        if (padCount < 0)
            padCount = 0;

        for (int i = 0; i < padCount; i++)
            body.insert(0, " ");

        System.out.println(hr.toString());
        System.out.println(body.toString());
        System.out.println(hr.toString());
    }

}
