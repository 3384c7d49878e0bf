/*
 * Removes escape sequences that run from ESC[ up to the next 'H', such as ESC[10;5H, from a
 * stream.
 */
package com.lanvezo.pas.content.commons.util.io.streams;

import java.io.InputStream;

public class Win2kMapperStream extends RegExMapperStream
{

    public Win2kMapperStream(InputStream in)
    {
        super(in);
    }

    protected String getRegEx()
    {
        return "\\x1B\\[[^H]+H";
    }

}
