package com.lanvezo.pas.content.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Proc for lists: text split at a literal delimiter, and joined back.
 */
public class listProc
{
    /**
     * A delimiter given as escaped text ("\\n", "\\r", "\\t") becomes the character it names.
     */
    public static String normalizeDelimiter(String delimiter)
    {
        return delimiter.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
    }

    /**
     * When the delimiter is a line break, Windows and old Mac line ends in list become "\n".
     */
    public static String normalizeString(String list, String delimiter)
    {
        if (normalizeDelimiter(delimiter).equals("\n"))
            return list.replace("\r\n", "\n").replace('\r', '\n');
        return list;
    }

    /**
     * Splits at the literal delimiter; trailing empty items are dropped and "" gives no items.
     */
    public static String[] toArray(String list, String delimiter)
    {
        if (list.length() == 0)
            return new String[0];
        return list.split(Pattern.quote(delimiter));
    }

    public static ArrayList<String> toList(String list, String delimiter)
    {
        return new ArrayList<String>(Arrays.asList(toArray(list, delimiter)));
    }

    public static String toString(String[] items, String delimiter)
    {
        return String.join(delimiter, items);
    }

    public static double roundTo(double value, int decimals)
    {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }
}
