package com.lanvezo.pas.content.commons.protocol.rsh;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.net.bsd.RExecClient;

/**
 * An rexec client that sends its user name, password and command in the given charset.
 */
public class RExecClientI18n extends RExecClient
{
    public void rexec(String user, String password, String command, boolean separateErrorStream, String charsetName)
        throws IOException
    {
        setCharset(Charset.forName(charsetName));
        rexec(user, password, command, separateErrorStream);
    }
}
