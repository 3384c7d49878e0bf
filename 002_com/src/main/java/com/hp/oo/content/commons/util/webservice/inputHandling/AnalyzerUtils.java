package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * <p>This class is package visible and should not be visible outside of RSD input manipulation</p>
 */
class AnalyzerUtils {
    /**
     * A null or empty prefix yields the bare attribute name. Otherwise the prefix and the name are
     * joined by the delimiter, e.g. "order" and "id" with '|' give "order|id".
     */
    static String getInputName(Attribute e, String beginning, char delimiter) {
        if (beginning == null || beginning.length() == 0) {
            return e.getName();
        }
        return beginning + delimiter + e.getName();
    }

    static String getInputName(Element e, String beginning, char delimiter) {
        if (beginning == null || beginning.length() == 0) {
            return e.getName();
        }
        return beginning + delimiter + e.getName();
    }

    /**
     * Signed values such as "-3" count as integers. Null, empty strings and values outside the int
     * range return false.
     */
    static boolean isInteger(String s) {
        boolean result = false;
        try {
            Integer.parseInt(s);
            result = true;
        }
        catch (NumberFormatException e) {
            //This is an expected path
        }
        return result;
    }

    /**
     * <p>The split method in {@link String} takes a regular expression instead of a plain character.  This method is a wrapper that
     * removes the need for special handling on the part of the caller</p>
     *
     * @param s The base string to be split on delimiter
     * @param delimiter The character to split s by
     */
    static List<String> split(String s, char delimiter) {
        // Only '|' and '.' are escaped. Any other delimiter is passed to String.split as a regular
        // expression unchanged.
        String specialChars = "|.";
        String regex = String.valueOf(delimiter);
        if (specialChars.contains(regex)) {
            regex = "\\" + regex;
        }
        // String.split drops trailing empty parts, so "a|b|" gives [a, b]. The result is copied
        // into an ArrayList so callers can add and remove parts.
        return new ArrayList<String> (Arrays.asList(s.split(regex)));
    }

    /**
     * <p>Joins the given strings into one string, putting delimiter between them</p>
     *
     * @param strings The array of strings to merge together separated by delimiter
     * @param delimiter The character to put between the elements of strings
     */
    static String join(List<String> strings, char delimiter) {
        // An empty list gives an empty string. [a, b] with '|' gives "a|b".
        StringBuilder result = new StringBuilder();
        boolean needsDelimiter = false;
        for (String s: strings) {
            if (needsDelimiter) {
                result.append(delimiter);
            }
            result.append(s);
            needsDelimiter = true;
        }
        return result.toString();
    }
}
