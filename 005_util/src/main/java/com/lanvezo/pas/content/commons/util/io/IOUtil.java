package com.lanvezo.pas.content.commons.util.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Stream helpers: closing, copying and reading streams as text.
 */
public class IOUtil
{
    /**
     * Closes the stream, ignoring null and any failure to close.
     */
    public static void close(Closeable stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // nothing to do: the stream is done with
        }
    }

    /**
     * Copies everything from in to out, then closes the streams that are asked to be closed.
     */
    public static void copyAll(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException
    {
        try
        {
            in.transferTo(out);
            out.flush();
        }
        finally
        {
            if (closeIn)
                close(in);
            if (closeOut)
                close(out);
        }
    }

    /**
     * Returns the text available now without blocking, "" when nothing is waiting. Reads one
     * byte at a time, so a mapping stream maps what it hands back.
     */
    public static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        while (in.available() > 0)
        {
            int b = in.read();
            if (b < 0)
                break;
            read.write(b);
        }
        return read.toString();
    }

    /**
     * Reads the stream to its end as text in the named charset (the platform's when null); a null
     * stream gives null.
     */
    public static String InputStreamToString(InputStream in, String charset) throws IOException
    {
        if (in == null)
            return null;
        byte[] bytes = in.readAllBytes();
        return charset == null ? new String(bytes) : new String(bytes, charset);
    }

    public static String decodeBytes(ByteBuffer bytes, Charset charset)
    {
        return charset.decode(bytes).toString();
    }
}
