/*
 * Runs one command on a device reached through a NAS console over Telnet and returns the reply as
 * a SimpleCommandResult. execute connects and logs in with TelnetUtil, then takes the console
 * prompt from the last line of the login output. With a console mode set, it adds, runs and
 * deletes a temporary command script named OORemoteCommand, checking each reply for "200 OK".
 * Otherwise it sends "connect" with the device name, learns the device prompt and sends the
 * command itself. Each step writes one line and reads with process until the expected prompt ends
 * the output; setRemoteCredentials and setArgument must supply host, credentials and device before
 * execute, and an opened connection is always closed.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.protocol.telnet.TelnetUtil;
import com.lanvezo.pas.content.commons.util.io.streams.WriteableInputStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TelnetClient;

class NASConnectTelnetCommandExecutor
  implements ICommandExecutor
{
  private String host;
  private String username;
  private String password;
  private String usernamePrompt;
  private String passwordPrompt;
  private String nasDevice;
  private String nasDeviceConsoleMode;
  private String termType;
  private boolean disableLoginValidation;
  /**
   * Milliseconds used for connecting, for login and for every process call; setArgument TIMEOUT
   * replaces it.
   */
  long timeout = OP_DEFAULT_TIMEOUT;
  private static final long OP_DEFAULT_TIMEOUT = 90000L;
  public static final long READ_DEFAULT_TIMEOUT = 20000L;
  public static final long MATCH_DEFAULT_TIMEOUT = 1000L;
  public static final long IDLE_DEFAULT_SLEEP_TIME = 5L;
  public static final boolean DEFAULT_VALIDATE = true;
  public static final String DEFAULT_NAS_USERNAME_PROMPT = "NAS Login:";
  public static final String DEFAULT_NAS_PASSWORD_PROMPT = "Password:";

  /**
   * Starts with the default NAS prompts and with login validation disabled; the flag is passed to
   * TelnetUtil.authenticate.
   */
  public NASConnectTelnetCommandExecutor()
  {
    this.usernamePrompt = DEFAULT_NAS_USERNAME_PROMPT;
    this.passwordPrompt = DEFAULT_NAS_PASSWORD_PROMPT;

    this.disableLoginValidation = true;
  }

  public void setActionRegistry(IActionRegistry reg) {
  }

  /**
   * A blank command is rejected before any connection is made. The result comes from the last
   * process call that mattered (the run reply in console mode), with echoed command text stripped.
   * A failure found in the reply text copies the output into exception and sets the return code to
   * -1.
   */
  public ICommandResult execute(String command, String arguments)
    throws Exception
  {
    if (StringUtils.isBlank(command)) {
      throw new UnsupportedOperationException("command not specified");
    }
    TelnetClient channel = null;
    try {
      channel = TelnetUtil.connect(this.host, this.timeout, 
        TelnetUtil.getTermType(this.termType));

      WriteableInputStream simStream = 
        new WriteableInputStream(channel.getInputStream());

      // authenticate reads through the same wrapper, so whatever is still available after login is
      // read below as the prompt.
      TelnetUtil.authenticate(channel, simStream, this.timeout, 
        this.username, this.password, this.usernamePrompt, 
        this.passwordPrompt, this.disableLoginValidation, 
        TelnetUtil.getTermType(this.termType));

      boolean read = false;
      String prompt = null;
      int readSize = simStream.available();

      // Uses only what is buffered after login. The part after the last newline, or else after the
      // last carriage return, becomes the prompt, e.g. "Welcome\r\nNAS> " yields "NAS>".
      while (!read && readSize > 0) {
        byte[] buff = new byte[readSize];
        simStream.read(buff);
        prompt = new String(buff).trim();
        if (prompt.length() > 0) {
          int start = prompt.lastIndexOf("\n");
          if (start < 0) {
            start = prompt.lastIndexOf("\r");
          }
          prompt = prompt.substring(start + 1, prompt.length());
          read = true;
        }

      }

      prompt = prompt.trim();
      if (arguments.length() > 0) {
        command = command + " " + arguments;
      }

      SimpleCommandResult res = null;
      OutputStream stdout = channel.getOutputStream();

      boolean failure = false;
      String runCommand = "";

      if ((this.nasDeviceConsoleMode != null) && (!this.nasDeviceConsoleMode.isEmpty())) {
        // Console mode: run the command through a temporary command script on the NAS
        String successScriptString = "200 OK";
        String addCommandScript = "add command script -name \"OORemoteCommand\" -mode \"" + this.nasDeviceConsoleMode + 
          "\" -script \"" + command + "\"";
        String runCommandScript = "run command script -host \"" + this.nasDevice + 
          "\" -name \"OORemoteCommand\" -sync -presnapshot false -postsnapshot false";
        String delCommandScript = "del script -name \"OORemoteCommand\" -type \"command\"";

        stdout.write((addCommandScript + "\n").getBytes());
        stdout.flush();
        res = process(simStream, prompt, this.timeout);
        // Replies begin with the echoed command line, which is cut off before the check for "200
        // OK".
        if (res.out.startsWith(addCommandScript)) {
          res.out = res.out.substring(addCommandScript.length(), res.out.length()).trim();
        }

        if (!res.out.startsWith(successScriptString)) {
          // A leftover script with the same name is deleted and the add is retried
          if ((res.out.toLowerCase().contains("custom script")) && 
            (res.out.toLowerCase().contains("ooremotecommand")) && 
            (res.out.toLowerCase().contains("already exists"))) {
            stdout.write((delCommandScript + "\n").getBytes());
            stdout.flush();
            res = process(simStream, prompt, this.timeout);
            if (res.out.startsWith(delCommandScript)) {
              res.out = res.out.substring(delCommandScript.length(), res.out.length()).trim();
            }
            // A failed delete or a failed repeated add sets failure, so the run is skipped and
            // that reply becomes the exception output.
            if (!res.out.startsWith(successScriptString)) {
              failure = true;
            } else {
              stdout.write((addCommandScript + "\n").getBytes());
              stdout.flush();
              res = process(simStream, prompt, this.timeout);
              if (res.out.startsWith(addCommandScript)) {
                res.out = res.out.substring(addCommandScript.length(), res.out.length()).trim();
              }
              if (!res.out.startsWith(successScriptString)) {
                failure = true;
              }
            }
          } else {
            failure = true;
          }
        }

        if (!failure) {
          stdout.write((runCommandScript + "\n").getBytes());
          stdout.flush();
          res = process(simStream, prompt, this.timeout);
          if (res.out.startsWith(runCommandScript)) {
            res.out = res.out.substring(runCommandScript.length(), res.out.length()).trim();
          }
          if (!res.out.startsWith(successScriptString)) {
            failure = true;
          } else {
            // The body starts after the last "Results:" (8 characters), or else at the first line
            // break, and ends before "COMMAND COMPLETED". For "200 OK\nResults: ls\nfile1\nCOMMAND
            // COMPLETED" this gives "ls\nfile1", then the echoed "ls" is cut, leaving "file1".
            int start = res.out.indexOf("\n");
            if (start < 0) {
              start = res.out.indexOf("\r");
            }
            if (start < 0) {
              start = 0;
            }
            start = res.out.lastIndexOf("Results:") < 0 ? start : res.out.lastIndexOf("Results:") + 8;
            int stop = res.out.indexOf("COMMAND COMPLETED") < 0 ? res.out.length() : 
              res.out.indexOf("COMMAND COMPLETED");
            res.out = res.out.substring(start, stop).trim();
            if (res.out.startsWith(command)) {
              res.out = res.out.substring(command.length(), res.out.length()).trim();
            }
          }

          // The script is deleted after every run, even a failed one; the delete reply is only
          // read up to the prompt, and res keeps the run result.
          stdout.write((delCommandScript + "\n").getBytes());
          stdout.flush();
          process(simStream, prompt, this.timeout);
        }
      } else {
        runCommand = "connect " + this.nasDevice;
        stdout.write((runCommand + "\n").getBytes());
        stdout.flush();
        res = process(simStream, prompt, this.timeout);

        // Connect failure is detected only by these phrases in the lowercase reply.
        if ((res.out.toLowerCase().contains("this device is not in")) || 
          (res.out.toLowerCase().contains("could not connect")) || 
          (res.out.toLowerCase().contains("failure reason")) || 
          (res.out.toLowerCase().contains("connect failed")) || 
          (res.out.toLowerCase().contains("connect timed out"))) {
          failure = true;
        } else { String devicePrompt = res.out;
          // The device prompt is the reply up to its last '#', then the part after the last line
          // break: "ok\r\nsw1#" gives "sw1#".
          if (devicePrompt.lastIndexOf("#") > 0) {
            devicePrompt = devicePrompt.substring(0, devicePrompt.lastIndexOf("#") + 1);
          }
          if (devicePrompt.length() > 0) {
            int start = devicePrompt.lastIndexOf("\n");
            if (start < 0) {
              start = devicePrompt.lastIndexOf("\r");
            }
            if (start < 0) {
              start = 0;
            }

            devicePrompt = devicePrompt.substring(start + 1, devicePrompt.length());
          }

          devicePrompt = devicePrompt.trim();

          runCommand = command;
          stdout.write((runCommand + "\n").getBytes());
          stdout.flush();
          // The command's reply is read up to the device prompt, not the NAS prompt.
          res = process(simStream, devicePrompt, this.timeout);

          // No exit status is read; a reply without these phrases keeps the return code from
          // process, which is 0 when the prompt was seen.
          if ((res.out.toLowerCase().contains("unknown command")) || 
            (res.out.toLowerCase().contains("unable to find computer address")) || 
            (res.out.toLowerCase().contains("invalid input")) || 
            (res.out.toLowerCase().contains("incomplete input")) || 
            (res.out.toLowerCase().contains("disconnected from device")) || 
            (res.out.toLowerCase().contains("command not found"))) {
            failure = true;
          }

        }

        //Remove the entered command from command output.
        if (res.out.startsWith(runCommand)) {
          res.out = res.out.substring(runCommand.length(), res.out.length()).trim();
        }
      }

      // The output stays in out as well, so it is visible through both getStandardOutput and
      // getExceptionOutput.
      if (failure) {
        res.exception = res.out;
        res.returnCode = Integer.valueOf(-1);
      }

      return res;
    } finally { if (channel != null) {
        channel.disconnect();
      } }
  }

  /**
   * A non-empty private key file throws, but only after host and credentials have already been
   * stored.
   */
  public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile)
    throws UnsupportedOperationException
  {
    this.host = address.toString();
    this.username = username;
    this.password = password;

    if (!(StringUtils.isEmpty(privateKeyFile)))
      throw new UnsupportedOperationException("Private Key file is not supported by this protocol.");
  }

  /**
   * Values must have the cast type or a ClassCastException follows; TIMEOUT takes an Integer of
   * milliseconds. Any other name throws.
   */
  public void setArgument(ICommandExecutor.Argument name, Object value)
  {
    switch (name) {
    case PASSWORD_PROMPT:
      this.passwordPrompt = ((String)value);
      break;
    case USERNAME_PROMPT:
      this.usernamePrompt = ((String)value);
      break;
    case NAS_DEVICE:
      this.nasDevice = ((String)value);
      break;
    case NAS_DEVICE_CONSOLE_MODE:
      this.nasDeviceConsoleMode = ((String)value);
      break;
    case TIMEOUT:
      this.timeout = ((Integer)value).intValue();
      break;
    default:
      throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
    }
  }

  public String getProtocolName()
  {
    return "NASConnectTelnet";
  }

  public ICommandExecutor.Type getType() {
    return ICommandExecutor.Type.NASCONNECTTELNET;
  }

  // Reads until the output ends with the prompt or the timeout elapses, then strips the prompt.
  public static SimpleCommandResult process(InputStream in, String prompt, long timeout) throws Exception {
    StringBuilder out = new StringBuilder();
    byte[] buf = new byte[1024];

    boolean finished = false;

    long startTime = System.currentTimeMillis();

    while ((!finished) && (timeout > System.currentTimeMillis() - startTime)) {
      // Drains everything available into the buffer before testing for the prompt, so a prompt
      // split across reads is still matched.
      while (in.available() > 0) {
        int read = in.read(buf);
        out.append(new String(buf, 0, read));
      }

      if (out.toString().trim().endsWith(prompt)) {
        finished = true;
      } else
        // Polls every 500 ms while the prompt has not appeared; an interrupt ends the wait.
        Thread.sleep(500L);
      // Data arriving after a match cancels it, so reading goes on until the stream is quiet and
      // the output still ends with the prompt.
      if (in.available() > 0) {
        finished = false;
      }
    }

    String output = out.toString().trim();
    // Removes the prompt from the end of the trimmed output. Output without it, as after a
    // timeout, is kept whole and gets the return code -1.
    boolean prompted = output.endsWith(prompt);
    if (prompted) {
      output = output.substring(0, output.length() - prompt.length());
    }

    // Standard error is always empty; everything read is in the output.
    return new SimpleCommandResult(output.trim(), "", prompted ? 0 : -1);
  }
}
