/*
 * Compiles a regular expression once and tests whole strings against it. filterCollection keeps
 * the matching items in their original order, while isFileMatch tests only a file's name, not its
 * directory.
 */
package com.lanvezo.pas.content.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZipFilterMatcher
{

    private Pattern pattern;

    public ZipFilterMatcher(String pattern)
    {
        this.pattern = Pattern.compile(pattern);
    }

    public ArrayList<String> filterCollection(ArrayList<String> added)
    {
        ArrayList<String> filtered = new ArrayList<String>();
        for (String item : added)
        {
            Matcher m = pattern.matcher(item);
            // matches() needs the whole string to match, so ".*\\.class" matches "A.class" but
            // "\\.class" does not.
            if (m.matches())
                filtered.add(item);
        }
        return filtered;
    }

    public boolean isFileMatch(File file)
    {

        Matcher m = pattern.matcher(file.getName());
        if (m.matches())
            return true;

        return false;
    }
}
