/*
 * Removes ANSI escape sequences such as ESC[2J or ESC[1;31m from the text that a stream yields.
 */
package com.lanvezo.pas.content.commons.util.io.streams;

import java.io.InputStream;

public class ANSIStripMapperStream extends RegExMapperStream
{

    public ANSIStripMapperStream(InputStream in)
    {
        super(in);
    }

    protected String getRegEx()
    {
        // Matches ESC, '[', an optional '?', digits, an optional ';digits' pair and then one final
        // non-digit char.
        return "\\x1B\\[\\??\\d+(;\\d+)?[^\\d]";
    }

}
