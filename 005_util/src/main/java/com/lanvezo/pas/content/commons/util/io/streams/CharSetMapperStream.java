package com.lanvezo.pas.content.commons.util.io.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bytes from the wrapped stream with the named charset and hands back one character at a
 * time.
 */
public class CharSetMapperStream extends InputStream
{

    InputStream in;
    String charsetName;
    String converted;
    byte[] buf;

    public int available() throws IOException
    {
        getAvailable();
        return converted.length();
    }

    /**
     * Reads only what in.available() reports, so read() can return -1 before the stream ends.
     * converted holds the decoded text in the platform default encoding, one byte a char.
     */
    private void getAvailable() throws IOException
    {
        // load all available chars into converted
        while (in.available() > 0)
        {
            int read = in.read(buf);
            converted += new String(new String(buf, 0, read, charsetName).getBytes(), "ISO-8859-1");
        }  
    }

    
    public int read() throws IOException
    {
        getAvailable();
        
        if (converted.length() == 0)
        {
            return -1;
        }
        String toReturn = converted.substring(0,1);
        converted = converted.substring(1, converted.length());
        // Returns the next byte of the text in the platform default encoding, from 0 to 255.
        return toReturn.charAt(0);        

    }

    public CharSetMapperStream(InputStream in, String charsetName)
    {
        super();
        this.in = in;
        this.charsetName = charsetName;
        buf = new byte[1024];
        converted = "";
    }
}
