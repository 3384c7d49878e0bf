/*
 * Runs a command over SSH through the inherited SSHOperation and converts its outcome into a
 * SimpleCommandResult. setRemoteCredentials, setArgument and execute store everything in instance
 * fields. bindOperation turns those fields into a named parameter map for the operation. Because
 * the command and arguments live in fields, an instance keeps the last command until the next
 * execute.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.security.ssh.DefaultSSHSessionCreator;
import com.bravetec.dharma.commons.security.ssh.SSHExecChannelProcessor;
import com.bravetec.dharma.commons.security.ssh.SSHOperation;
import com.bravetec.dharma.commons.security.ssh.SSHOperationResult;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.kerberos.KerberosTicket;

class SSHCommandExecutor extends SSHOperation<DefaultSSHSessionCreator, SSHExecChannelProcessor>
  implements ICommandExecutor
{
  String host;
  String username;
  String password;
  Boolean pty;
  String env;
  String pkfile;
  String command;
  String args;
  String characterSet;
  int timeout = 90000;

  Collection<KerberosTicket> tickets;

  public SSHCommandExecutor() throws DharmaException
  {
    super(new DefaultSSHSessionCreator(), new SSHExecChannelProcessor());
  }

  public void setActionRegistry(IActionRegistry reg)
  {
  }

  /**
   * Copies output, error and exit code from the raw result. On timeout, "Operation Timed Out." is
   * appended on a new line and the text is trimmed, so an empty error becomes just that message.
   */
  public ICommandResult execute(String command, String arguments) throws Exception {
    if (StringUtils.isBlank(command)) {
      throw new UnsupportedOperationException("command not specified");
    }
    this.command = command;
    this.args = arguments;

    SSHOperationResult raw = exec();

    SimpleCommandResult res = new SimpleCommandResult(raw.getOutput(), raw
      .getError(), Integer.valueOf(raw.getCodeInt()));

    if (raw.isTimedOut()) {
      res.err = (res.err + "\n" + "Operation Timed Out.");
      res.err = res.err.trim();
    }
    return res;
  }

  public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile)
    throws UnsupportedOperationException
  {
    // The host text comes from Address.toString with getDefaultPort, which is null here and 2222
    // in ROSHCommandExecutor.
    this.host = address.toString(getDefaultPort());
    this.username = username;
    this.password = password;
    this.pkfile = privateKeyFile;
  }

  public void setArgument(ICommandExecutor.Argument name, Object value)
  {
    switch (name) {
    case KERBEROS_TICKET:
      // The value must be an ActionRequest; ActionRequestUtils collects the Kerberos tickets from
      // it.
      this.tickets = ActionRequestUtils.collectKerberosTicketsFromPassword((ActionRequest)value);
      break;
    case TIMEOUT:
      this.timeout = ((Integer)value).intValue();
      break;
    case PTY:
      this.pty = ((Boolean)value);
      break;
    case ENVIRONMENT:
      this.env = ((String)value);
      break;
    case CHARACTERSET:
      this.characterSet = ((String)value);
      break;
    default:
      throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
    }
  }

  public String getProtocolName()
  {
    return "ssh";
  }

  /**
   * Command, Timeout (as text), Host, User and Password are always put, and the optional entries
   * only when set. An empty host or a blank username throws DharmaException, so credentials must
   * be set before the map is built.
   */
  protected Map bindOperation() {
    Map result = new HashMap();

    result.put("Command", this.command);

    if (!(StringUtils.isBlank(this.args))) {
      result.put("Args", this.args);
    }

    if (!(StringUtils.isBlank(this.env))) {
      result.put("Env", this.env);
    }

    if (this.pty != null) {
      result.put("Pty", this.pty.booleanValue());
    }

    result.put("Timeout", "" + this.timeout);

    if (StringUtils.isEmpty(this.host)) {
      throw new DharmaException("hostname not specified");
    }
    result.put("Host", this.host);

    if (StringUtils.isBlank(this.username)) {
      throw new DharmaException("username not specified");
    }
    result.put("User", this.username);

    result.put("Password", this.password);

    if (!(StringUtils.isBlank(this.pkfile))) {
      result.put("PKFile", this.pkfile);
    }

    if (!(CollectionUtils.isEmpty(this.tickets))) {
      result.put("KrbTickets", this.tickets);
    }
    if (!(StringUtils.isBlank(this.characterSet))) {
      result.put("Characterset", this.characterSet);
    }
    return result;
  }

  public ICommandExecutor.Type getType() {
    return ICommandExecutor.Type.SSH;
  }

  String getDefaultPort() {
    return null;
  }
}
