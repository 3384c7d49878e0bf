package com.lanvezo.pas.content.commons.util;

import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reads an action's inputs through the host's resolvers, with defaults for empty ones.
 */
public class StringUtils
{
    /**
     * The input's resolved value, "" when the request has none.
     */
    public static String resolveString(ActionRequest request, String name)
    {
        String value = ActionRequestUtils.resolveStringParam(request, name);
        return value == null ? "" : value;
    }

    public static boolean resolve(ActionRequest request, String name, boolean defaultValue)
    {
        String value = resolveString(request, name).trim();
        return value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int resolve(ActionRequest request, String name, int defaultValue)
    {
        String value = resolveString(request, name).trim();
        return value.length() == 0 ? defaultValue : Integer.parseInt(value);
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String toString(Throwable t)
    {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
