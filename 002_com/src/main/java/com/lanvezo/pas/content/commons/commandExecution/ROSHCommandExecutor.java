/*
 * Runs a command through the rosh tool on top of SSHCommandExecutor. execute prefixes the command
 * with the tool path and the quoted SAS host and user, then hands it to the parent's execute.
 * SAS_HOST and SAS_USERNAME are kept here and every other argument goes to the parent;
 * getDefaultPort gives the parent's setRemoteCredentials 2222.
 */
package com.lanvezo.pas.content.commons.commandExecution;

public class ROSHCommandExecutor extends SSHCommandExecutor
{
  String sasHost;
  String sasHostUsername;

  public ICommandResult execute(String command, String arguments)
    throws Exception
  {
    String roshCommand = "/opsw/bin/rosh -n " + shellQuote(this.sasHost) + " -l " + shellQuote(this.sasHostUsername) + " " + command;
    return super.execute(roshCommand, arguments);
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'', so "a'b" becomes
   * 'a'\''b'; null becomes ''.
   */
  private static String shellQuote(String value)
  {
    if (value == null) {
      return "''";
    }
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public void setArgument(ICommandExecutor.Argument name, Object value)
  {
    switch (name) {
    case SAS_HOST:
      this.sasHost = ((String)value);
      break;
    case SAS_USERNAME:
      this.sasHostUsername = ((String)value);
      break;
    default:
      super.setArgument(name, value);
      break;
    }
  }

  public ICommandExecutor.Type getType() {
    return ICommandExecutor.Type.ROSH;
  }

  public String getProtocolName() {
    return "rosh";
  }

  String getDefaultPort() {
    return "2222";
  }
}
