package com.bravetec.dharma.commons.util;

/**
 * Stand-in for the maker's other library: what kind of system this is.
 */
public class ProcessUtils
{
    private static final String OS = System.getProperty("os.name");

    public static boolean isWindows()
    {
        return OS.startsWith("Windows");
    }

    /** Windows 95, 98 and Me, whose shell is command.com. */
    public static boolean isConsumerWindows()
    {
        return OS.equals("Windows 95") || OS.equals("Windows 98") || OS.equals("Windows Me");
    }
}
