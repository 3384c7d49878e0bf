/*
 * Runs one command over a Telnet session and returns its output. execute connects through
 * TelnetUtil and wraps the channel input in a WriteableInputStream that both authentication and
 * prompt detection read from. It takes the last line waiting after login as the shell prompt,
 * sends the command, and hands the stream to process, which gathers output until it ends with that
 * prompt or the timeout passes. Host, credentials, prompts, timeout and charset come from
 * setRemoteCredentials and setArgument before execute, and the channel is disconnected even when a
 * step throws.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.protocol.telnet.TelnetUtil;
import com.lanvezo.pas.content.commons.util.io.IOUtil;
import com.lanvezo.pas.content.commons.util.io.streams.WriteableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.net.telnet.TelnetClient;

class TelnetCommandExecutor implements ICommandExecutor {
    // parameters
    private String host;
    private String username;
    private String password;
    private String usernamePrompt;
    private String passwordPrompt;
    private String termType;
    private String characterSet;
    /**
     * Set to true in the constructor; setArgument has no case for it, so it keeps that value.
     */
    private boolean disableLoginValidation;

  
    /**
     * Milliseconds, used for connecting, authenticating and the output wait in process; a TIMEOUT
     * argument replaces it.
     */
    long timeout = OP_DEFAULT_TIMEOUT;
    
    private static final long OP_DEFAULT_TIMEOUT = 90000;
    public static final long READ_DEFAULT_TIMEOUT = 20000;
    public static final long MATCH_DEFAULT_TIMEOUT = 1000;
    public static final long IDLE_DEFAULT_SLEEP_TIME = 5;
    public static final boolean DEFAULT_VALIDATE = true;

    /**
     * Empty prompts and UTF-8 are the defaults handed to authentication and used to encode the
     * command and decode its output.
     */
    public TelnetCommandExecutor() {
        super();
        usernamePrompt = "";
        passwordPrompt = "";
        disableLoginValidation = true;
        characterSet="UTF-8";
    }

    /**
     * A blank command throws UnsupportedOperationException before any connection; arguments must
     * not be null, since its length is read.
     */
    public ICommandResult execute(String command, String arguments) throws Exception {
            TelnetClient channel = null;
            if(StringUtils.isBlank(command))
                throw new UnsupportedOperationException("command not specified");
            try {

            // Connect to the host
            channel = TelnetUtil.connect(
                host,
                this.timeout,
                TelnetUtil.getTermType(termType)
            );

            // Authentication and the prompt read below share this one stream, so bytes consumed
            // during login are not seen again.
            WriteableInputStream simStream = new WriteableInputStream(channel.getInputStream());

            // Now authenticate
            TelnetUtil.authenticate(
                channel,
                simStream,
                this.timeout,
                this.username,
                this.password,
                this.usernamePrompt,
                this.passwordPrompt,
                this.disableLoginValidation,
                TelnetUtil.getTermType(this.termType)
            );

            boolean read = false;
            int readSize = simStream.available();

            String prompt = null;
            while(!read && readSize > 0) {
                byte [] buff = new byte[readSize];
                simStream.read(buff);

                prompt = (new String(buff)).trim();
                if(prompt.length() > 0) {
                    // Example: waiting bytes "Welcome\r\nhost$ " trim to "Welcome\r\nhost$", the
                    // last "\n" is found, and the substring "\nhost$" becomes "host$" after the
                    // trim below.
                    int start = prompt.lastIndexOf("\n");
                    if(start < 0) start = prompt.lastIndexOf("\r");
                    if(start < 0) start = 0;
                    prompt = prompt.substring(start, prompt.length());
                    read = true;
                }
            }
            prompt = prompt.trim();
            // Arguments are joined with one space only when non-empty, so "ls" with "-l" is sent
            // as "ls -l".
            if (arguments.length()>0)
                command = command+" "+arguments;
            OutputStream stdout = channel.getOutputStream();
            stdout.write((command+"\n").getBytes(characterSet));
            stdout.flush();

            SimpleCommandResult res = process(simStream, prompt, this.timeout,characterSet);
            // When the captured output begins with the command text, as when the remote end echoes
            // input, that echo is removed.
            if (res.out.startsWith(command))
               res.out = res.out.substring(command.length()).trim();

            return res;

        } finally {
            if (channel != null) channel.disconnect();
        }
    }

    public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile) throws UnsupportedOperationException {
        // The whole Address string is kept as the host for TelnetUtil.connect.
        host = address.toString();

        this.username = username;
        this.password = password;
        // Username and password are already stored when this throws.
        if (!StringUtils.isEmpty(privateKeyFile)) {
            throw new UnsupportedOperationException("Private Key file is not supported by this protocol.");
        }
    }

    public void setArgument(ICommandExecutor.Argument name, Object value) {
        switch (name) {
        case PASSWORD_PROMPT :
        	this.passwordPrompt = (String)value;
        	break;
        case USERNAME_PROMPT :
        	this.usernamePrompt = (String)value;
        	break;
        case TIMEOUT :
        	// The value must be an Integer, or the cast throws ClassCastException; it is widened
        	// to the long timeout.
        	this.timeout = (Integer)value;
        	break;
        case CHARACTERSET :
        	this.characterSet = (String)value;
        	break;
        default:
            // Arguments other than the four above, such as START_DIR, are rejected.
            throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
        }
    }

    public String getProtocolName() {
        return "Telnet";
    }

    /**
     * Polls the stream every 500 ms until the trimmed output ends with prompt or timeout
     * milliseconds pass; with the 90000 default that is at most about 180 sleeps.
     */
    public static SimpleCommandResult process(InputStream in, String prompt, long timeout, String characterSet) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        boolean finished = false;
        long startTime = System.currentTimeMillis();
        while (!finished && timeout > (System.currentTimeMillis() - startTime))
        {
            while (in.available() > 0)
            {
                int read = in.read(buf);
                out.write(buf, 0, read);
            }

            // If the output ends with the prompt, we're done
            if (out.toString().trim().endsWith(prompt)) {
                finished = true;

            } else // Then we sleep for a moment; an interrupt ends the wait
                Thread.sleep(500);

            // Another check, for commands that take longer than 500 ms,
            // and return for a brief instant in between
            if (in.available() > 0) {
                // Bytes that arrive after the prompt matched clear the flag, so the loop keeps
                // reading.
                finished = false;

            }

        }

        // All bytes are decoded together, so a multi-byte character split across two 1024-byte
        // reads still decodes as one.
        ByteBuffer bb = ByteBuffer.wrap(out.toByteArray());

        String output = IOUtil.decodeBytes(bb,Charset.forName(characterSet)).trim();
        // The prompt is cut off the end. Output that does not end with it, as when the command
        // timed out, is kept whole.
        boolean prompted = output.endsWith(prompt);
        if (prompted)
            output = output.substring(0,output.length()-prompt.length());
        // Telnet gives one combined stream, so stderr is always empty. The return code is 0, or
        // -1 when the prompt did not come back.
        return new SimpleCommandResult(output.trim(), "", prompted ? 0 : -1);
    }

	public ICommandExecutor.Type getType() {
		return ICommandExecutor.Type.TELNET;
	}

	/**
	 * Telnet runs without the registry, so the value is ignored.
	 */
	public void setActionRegistry(IActionRegistry ar) { }
}
