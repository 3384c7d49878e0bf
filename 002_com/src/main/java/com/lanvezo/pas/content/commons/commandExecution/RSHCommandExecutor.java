/*
 * Runs one command on a remote host with the BSD rsh protocol and returns its standard output,
 * standard error and a derived return code. execute connects an RCommandClientI18n to the host and
 * port parsed from the stored address. It sends the command with the local and remote user names
 * and the character set, then reads both streams through validateResults before disconnect closes
 * everything. setRemoteCredentials must run before execute so that the host and users are known.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.protocol.rsh.RCommandClientI18n;
import com.lanvezo.pas.content.commons.util.io.IOUtil;

import java.io.InputStream;
import java.util.Collection;

import javax.security.auth.kerberos.KerberosTicket;

import org.apache.commons.net.bsd.RCommandClient;
import org.apache.commons.net.bsd.RExecClient;

class RSHCommandExecutor
  implements ICommandExecutor
{
  private String host;
  private String remoteUser;
  private String localUser;
  private String characterSet;
  /**
   * Milliseconds; used both as the connect default timeout and as the socket read timeout.
   */
  int timeout = 90000;
  Collection<KerberosTicket> tickets;
  public static final int PASSED = 0;
  public static final int FAILED = -1;

  public RSHCommandExecutor() throws DharmaException { this.characterSet = "UTF-8"; }

  protected <T extends RExecClient> ICommandResult validateResults(T client) throws Exception {
    InputStream inStream = client.getInputStream();
    InputStream errStream = client.getErrorStream();

    // Throws only when both streams are null.
    if ((null == inStream) && (null == errStream)) {
      throw new Exception("Error retrieving output from command");
    }

    String inString = IOUtil.InputStreamToString(inStream, this.characterSet);
    String errString = IOUtil.InputStreamToString(errStream, this.characterSet);

    // The return code is derived rather than read: 0 when the error stream gave no text, -1
    // otherwise, so any stderr output marks the run as failed.
    int returnCode = -1;

    if ((errString == null) || (errString.length() <= 0)) {
      errString = "";
      returnCode = 0;
    }

    if (inString == null) {
      inString = "";
    }

    return new SimpleCommandResult(inString, errString, Integer.valueOf(returnCode));
  }

  /**
   * Closes the input stream, the error stream and then the connection, ignoring each step's
   * exception so one failure does not skip the rest; a null client does nothing.
   */
  protected <T extends RExecClient> void disconnect(T client) throws Exception
  {
    if (client == null) {
      return;
    }

    try
    {
      if (null != client.getInputStream())
        client.getInputStream().close();
    }
    catch (Exception e) {
    }
    try {
      if (null != client.getErrorStream())
        client.getErrorStream().close();
    }
    catch (Exception e) {
    }
    try {
      client.disconnect();
    }
    catch (Exception e)
    {
    }
  }

  public void setActionRegistry(IActionRegistry reg)
  {
  }

  public ICommandResult execute(String command, String arguments) throws Exception {
    if (StringUtils.isBlank(command)) {
      throw new UnsupportedOperationException("command not specified");
    }
    RCommandClientI18n rshClient = null;
    try {
      rshClient = new RCommandClientI18n();

      int port = resolvePort(this.host, RCommandClient.DEFAULT_PORT);
      String host = resolveHost(this.host);

      rshClient.setDefaultTimeout(this.timeout);
      rshClient.connect(host, port);
      rshClient.setSoTimeout(this.timeout);

      if ((arguments != null) && (arguments.length() > 0)) {
        command = command + " " + arguments;
      }

      rshClient.rcommand(this.localUser, this.remoteUser, command, true, this.characterSet);

      return validateResults(rshClient);
    } finally {
      disconnect(rshClient);
    }
  }

  public String getProtocolName() {
    return "RSH";
  }

  /**
   * Only TIMEOUT (an Integer) and CHARACTERSET (a String) are accepted; any other name throws.
   */
  public void setArgument(ICommandExecutor.Argument name, Object value)
  {
    switch (name)
    {
    default:
      throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");

    case TIMEOUT:
      this.timeout = ((Integer)value).intValue();
      break;
    case CHARACTERSET:
      this.characterSet = ((String)value);
    }
  }

  public ICommandExecutor.Type getType()
  {
    return ICommandExecutor.Type.RSH;
  }

  /**
   * The password argument is stored as the local user name that rcommand sends, and username as
   * the remote user.
   */
  public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile)
    throws UnsupportedOperationException
  {
    this.host = address.toString();
    this.remoteUser = username;
    this.localUser = password;

    if (!(StringUtils.isEmpty(privateKeyFile)))
      throw new UnsupportedOperationException(getProtocolName() + " does not allow the privateKeyFile to be set.");
  }

  /**
   * Splits "host:port" on the colon: "server:5140" gives port 5140 here and host "server" in
   * resolveHost. Without a colon, the default port and the whole string are used. A non-numeric
   * port throws NumberFormatException.
   */
  public static int resolvePort(String host, int defaultPort)
  {
    if (host.contains(":")) {
      return Integer.parseInt(host.split(":")[1]);
    }
    return defaultPort;
  }

  public static String resolveHost(String host)
  {
    if (host.contains(":")) {
      return host.split(":")[0];
    }
    return host;
  }
}
