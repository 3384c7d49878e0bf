/*
 * Wraps a stream and lets text be pushed back into it: addWaiting() appends chars, and all three
 * read paths and available() serve these before any byte of the wrapped stream.
 */
package com.lanvezo.pas.content.commons.util.io.streams;

import java.io.IOException;
import java.io.InputStream;

public class WriteableInputStream extends InputStream
{

    private InputStream in;
    String waiting;

    public int available() throws IOException
    {
        // While chars are waiting, only their count is reported and the wrapped stream's bytes are
        // left out.
        if (waiting.length() > 0)
        {
            return waiting.length();
        }
        else
            return in.available();
    }

    public int read() throws IOException
    {
        if (waiting.length() > 0)
        {
            // Gives the whole char value, so a char above 255 comes back outside the usual byte
            // range.
            int read = waiting.charAt(0);
            waiting = waiting.substring(1, waiting.length());
            return read;
        }
        else
            return in.read();
    }

    public void addWaiting(String reread)
    {
        waiting += reread;
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public void close() throws IOException
    {
        // Only the wrapped stream is closed; chars already waiting can still be read afterwards.
        in.close();
    }

    public int read(byte[] b, int offset, int len) throws IOException
    {
        if (waiting.length() > 0)
        {
            // Only waiting chars are served, copied here rather than through read(), which a
            // subclass may override to read back through this method.
            len = len > waiting.length() ? waiting.length() : len;
            for (int count = 0; count < len; count++)
                b[offset + count] = (byte) waiting.charAt(count);
            waiting = waiting.substring(len);
            return len;
        }
        else
            return in.read(b, offset, len);
    }

    public WriteableInputStream(InputStream in)
    {
        super();
        this.in = in;
        waiting = "";
    }

}
