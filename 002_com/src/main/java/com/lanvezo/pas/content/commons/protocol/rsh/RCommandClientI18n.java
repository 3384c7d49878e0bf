package com.lanvezo.pas.content.commons.protocol.rsh;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.net.bsd.RCommandClient;

/**
 * An rsh client that sends its user names and command in the given charset.
 */
public class RCommandClientI18n extends RCommandClient
{
    public void rcommand(String localUser, String remoteUser, String command, boolean separateErrorStream,
        String charsetName) throws IOException
    {
        setCharset(Charset.forName(charsetName));
        rcommand(localUser, remoteUser, command, separateErrorStream);
    }
}
