/*
 * Checks the mapping input streams by draining them through IOUtil.read, which reads byte by byte
 * whatever is available. Text pushed back with addWaiting comes before the wrapped stream's bytes
 * and goes through the same mapping. ANSI escape sequences are stripped, and CharSetMapperStream
 * decodes a named charset.
 */
package com.lanvezo.pas.content.commons.util.io.streams;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import com.lanvezo.pas.content.commons.util.io.IOUtil;

public class MapperStreamsTest
{
    private static InputStream text(String s, String charset) throws Exception
    {
        return new ByteArrayInputStream(s.getBytes(charset));
    }

    @Test
    public void pushedBackTextIsServedFirst() throws Exception
    {
        WriteableInputStream in = new WriteableInputStream(text("rest", "US-ASCII"));
        in.addWaiting("first ");

        byte[] buf = new byte[3];
        // A three-byte read takes only from the pushed-back text; the rest of it and then the
        // wrapped stream follow.
        assertEquals(3, in.read(buf));
        assertEquals("fir", new String(buf));
        assertEquals("st rest", IOUtil.read(in));
    }

    @Test
    public void ansiCodesAreStripped() throws Exception
    {
        ANSIStripMapperStream in = new ANSIStripMapperStream(text("\u001B[1;32mgrün\u001B[0m done", "UTF-8"));

        assertEquals("\n\ngrün\n done", IOUtil.read(in));
    }

    @Test
    public void pushedBackTextIsMappedToo() throws Exception
    {
        Win2kMapperStream in = new Win2kMapperStream(text("", "US-ASCII"));
        in.addWaiting("C:\\>\u001B[5;10Hdir");

        // The pushed text is mapped even though the wrapped stream is empty.
        assertEquals("\nC:\\>\ndir", IOUtil.read(in));
    }

    @Test
    public void charsetMapperDecodesTheNamedCharset() throws Exception
    {
        CharSetMapperStream in = new CharSetMapperStream(text("abç", "UTF-16BE"), "UTF-16BE");

        assertEquals("abç", IOUtil.read(in));
        // After the text, the stream reports its end.
        assertEquals(-1, in.read());
    }
}
