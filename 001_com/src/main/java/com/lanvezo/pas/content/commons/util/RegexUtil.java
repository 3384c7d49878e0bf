package com.lanvezo.pas.content.commons.util;

import java.util.regex.Pattern;

public class RegexUtil
{

    /**
     * Quotes s for literal use in a regular expression; an empty string is returned as is.
     */
    public static String quote(String s)
    {
        // Returns "" unchanged instead of Pattern.quote's "\Q\E".
        if (s.length() == 0)
            return s;
        else
            return Pattern.quote(s);
    }
}
