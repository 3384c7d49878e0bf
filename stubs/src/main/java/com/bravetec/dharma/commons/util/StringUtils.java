package com.bravetec.dharma.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's other library: the string helpers the code calls.
 */
public class StringUtils
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    /** s, or the default when s is null. */
    public static String valueOf(String s, String defaultValue)
    {
        return s == null ? defaultValue : s;
    }

    /**
     * Splits s at any of the delimiter characters that stand outside quotes; the escape character
     * makes the next character literal. Quotes are kept or stripped as asked. Null gives an empty
     * list.
     */
    public static List<String> splitQuoted(String s, char quote, String delimiters, char escape, boolean stripQuotes)
    {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return parts;

        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == escape && i + 1 < s.length())
            {
                current.append(s.charAt(++i));
            }
            else if (c == quote)
            {
                quoted = !quoted;
                if (!stripQuotes)
                    current.append(c);
            }
            else if (!quoted && delimiters.indexOf(c) >= 0)
            {
                parts.add(current.toString());
                current.setLength(0);
            }
            else
            {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }
}
