package com.lanvezo.pas.content.commons.protocol.telnet;

import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.lanvezo.pas.content.commons.util.io.IOUtil;
import com.lanvezo.pas.content.commons.util.io.streams.ANSIStripMapperStream;
import com.lanvezo.pas.content.commons.util.io.streams.Win2kMapperStream;
import com.lanvezo.pas.content.commons.util.io.streams.WriteableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class TelnetUtil {

	/**
	 * Matched as case-sensitive suffixes of the trimmed output read so far.
	 */
	private static final String[] commonUserPrompts = { "username:", "login",
			"login:", "username", "user", "identity", "identity:" };
	private static final String[] commonPasswordPrompts = { "password:",
			"password", "Password:", "pass:", "pass" };

	public static String getTermType(ActionRequest actionRequest) {
		// A missing or empty "termType" parameter gives "ASCII".
		String termType = getTermType((String)actionRequest.getParameters().map("termType"));
		return termType;
	}

	public static String getTermType(String value) {
		String termType = "ASCII";
		if (null != value && value.length() > 0) {
			termType = value;
		}
		return termType;
	}

	public void connect(TelnetClient client,
			Pair<String, Integer> destination) throws Exception {
		client.connect(destination.getFirst(), destination.getSecond());
	}

	/**
	 * from the telnetclient and termtype, get an InputStream from the client.
	 * This input stream can transparently translate ANSI or W2K
	 * 
	 * @param client
	 * @param termType
	 * @return the mapping stream, or null if the term type needs none
	 */
	public WriteableInputStream getInputStream(TelnetClient client,
			String termType) {
		// Returns null for every type except "stripansi" and "w2k" (case-insensitive).
		// authenticate calls addWaiting on its stream, so it needs a non-null one.
		InputStream input = client.getInputStream();
		WriteableInputStream writable = null;
		if (termType.toLowerCase().equals("stripansi")) {
			writable = new ANSIStripMapperStream(input);
		} else {
			if (termType.toLowerCase().equals("w2k")) {
				writable = new Win2kMapperStream(input);
			}
		}
		return writable;
	}

	/**
	 * Sends value plus "\n" when the trimmed buffer ends with one of the prompts. The caller
	 * clears its own buffer after a send.
	 */
	private static boolean SendAuthPortion(String[] prompt, String value,
			String read, TelnetClient client) throws Exception {
		if (endsWith(read.trim(), prompt)) {// Might want some finesse in this
											// part.
			send(client, value + "\n");
			read = "";
			return true;
		}

		return false;
	}

	/**
	 * Methods that authenticates using this client for the given username and
	 * password. You can optionally supply a username prompt and a password
	 * prompt in the prompt variables. If you do not it will attempt a number
	 * of commonly used variations.
	 * 
	 * @param client
	 *            the telnet client to authenticate.
	 * @param input
	 *            the writable input stream for the client
	 * @param timeout
	 *            how long the method is allowed to run before throwing a
	 *            timeout exception
	 * @param username
	 *            the username to authenticate with
	 * @param password
	 *            the password to authenticate with
	 * @param usernamePrompt
	 *            the username prompt, or blank ("") to use a number of defaults
	 * @param passwordPrompt
	 *            the password prompt, or blank ("") to use a number of defaults
	 * @param validateLogin
	 * @throws Exception
	 */
	public static void authenticate(TelnetClient client,
			WriteableInputStream input, long timeout, String username,
			String password, String usernamePrompt, String passwordPrompt,
			boolean validateLogin, String termType) throws Exception {
		// Null prompts are treated as blank, which selects the common defaults. A given prompt is
		// trimmed because matching is done against trimmed output.
		if (usernamePrompt == null) {
			usernamePrompt = "";
		}
		if (passwordPrompt == null) {
			passwordPrompt = "";
		}
		String uPrompts[] = (usernamePrompt.length() == 0) ? commonUserPrompts
				: new String[] { usernamePrompt.trim() };
		String pPrompts[] = (passwordPrompt.length() == 0) ? commonPasswordPrompts
				: new String[] { passwordPrompt.trim() };
		authenticate(client, input, timeout, username, password, uPrompts,
				pPrompts, validateLogin, termType);
	}

	/**
	 * Checks to see if the string <code>toCheck</code> ends with any of the passed in strings. Used to see if a string has a match in ending
	 * chars for any of the <code>String</code>[].
	 * 
	 * @param toCheck
	 * @param suffixes
	 * @return at least one string suffix match.
	 */
	private static boolean endsWith(String toCheck, String[] suffixes) {
		// An empty suffix matches any string.
		for (int count = 0; count < suffixes.length; count++) {
			if (toCheck.endsWith(suffixes[count])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Methods that authenticates using this client for the given username and
	 * password, looking for any of the given username and password prompts.
	 * 
	 * @param client
	 *            the telnet client to authenticate.
	 * @param input
	 *            the writable input stream for the client
	 * @param timeout
	 *            how long the method is allowed to run before throwing a
	 *            timeout exception
	 * @param username
	 *            the username to authenticate with
	 * @param password
	 *            the password to authenticate with
	 * @param usernamePrompt
	 *            the array of username prompts to look for in the stream
	 * @param passwordPrompt
	 *            the array of password prompt to look for in the stream
	 * @throws Exception
	 */
	public static void authenticate(TelnetClient client,
			WriteableInputStream input, long timeout, String username,
			String password, String[] usernamePrompt, String[] passwordPrompt,
			boolean validateLogin, String termType) throws Exception {

		// With validateLogin false, postAuthRead starts true, so the loop ends as soon as the
		// password is sent. Otherwise it also waits for post-login output. Timeout or disconnect
		// ends it either way.
		boolean passwordSent = false;
		boolean usernameSent = false;
		boolean postAuthRead = !validateLogin;
		long startTime = System.currentTimeMillis();
		String thisRead, read = "";
		// wait for 2 messages
		while ((!passwordSent || !postAuthRead)
				&& System.currentTimeMillis() - startTime < timeout
				&& client.isConnected()) {
			// get next listener message to query if authenticated
			thisRead = IOUtil.read(input);
			read += thisRead;

			// The first non-blank chunk after the password is checked for a reappearing prompt.
			if (passwordSent && thisRead.trim().length() > 0) {
				postAuthRead = true;
				// a prompt showing up again means the login failed
				if (endsWith(read.trim(), usernamePrompt)
						|| endsWith(read.trim(), passwordPrompt)) {
					throw new Exception(
							"Login Validation failed. Recieved username or password prompt after login.");
				}
				try {
					// After a short pause, output ending in a line break means more may follow, so
					// reading continues. Anything else is taken as the shell prompt and ends the
					// loop.
					Thread.sleep(30L);
				} catch (Exception e) {
				}
				if (read.endsWith("\n") || read.endsWith("\r")) {
					postAuthRead = false;
				} else {
					break;
				}
			}
			// login username prompt
			if (!usernameSent) {// username prompt
				// The username is checked before the password within one pass. The buffer is
				// cleared after each send so the same prompt is not matched twice. A password
				// prompt seen first is answered without a username.
				usernameSent = SendAuthPortion(usernamePrompt, username,
						read, client);
				if (usernameSent) {
					read = "";
				}
			}

			// login password prompt
			if (!passwordSent) {// password prompt
				passwordSent = SendAuthPortion(passwordPrompt, password,
						read, client);
				if (passwordSent) {
					read = "";
				}
			}

			// sleep
			// in between and continue waiting for messages
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// On success the leftover text is pushed back onto the stream, so the next reader sees the
		// post-login output.
		if (System.currentTimeMillis() - startTime < timeout
				&& client.isConnected()) {
			input.addWaiting(read);
		} else {
			Exception e;
			if (client.isConnected()) {
				e = new Exception("telnet timed out while logging in to host after "
						+ timeout + "ms. Last text read was:" + read);
			} else {
				e = new Exception(
						"telnet connection closed by remote host while logging in to host after "
								+ timeout + "ms. Last text read was:" + read);
			}
			// Both notes may be appended, password first, e.g. "... Password had been sent.
			// Username had been sent."
			if (passwordSent) {
				e = new Exception(e.getMessage() + " Password had been sent.");
			}
			if (usernameSent) {
				e = new Exception(e.getMessage() + " Username had been sent.");
			}
			throw e;
		}
	}

	/**
	 * Creates a client connected to the given host, throwing if it cannot
	 * connect.
	 * 
	 * @param host
	 *            the host name, optionally followed by ":port"
	 * @param timeout
	 * @param termType
	 * @return the connected client
	 * @throws Exception
	 */
	public static TelnetClient connect(String host, long timeout,
			String termType) throws Exception {
		// Defaults to telnet port 23. "host:2323" gives host "host" and port 2323. A non-numeric
		// port throws.
		int port = 23;
		// get the port
		if (host.contains(":")) {
			try {
				port = Integer.parseInt(host.split(":")[1]);
				host = host.split(":")[0];
			} catch (Exception ex) {
				throw new Exception(
						"Unable to parse hostname. Appears to have invalid port number specified.");
			}
		}
		TelnetClient client = new TelnetClient();
		try {
			// w2k and stripansi are handled by local stream mapping, so the server is offered
			// ASCII instead.
			if (termType.toLowerCase().equals("w2k")
					|| termType.toLowerCase().equals("stripansi")) {
				termType = "ASCII";
			}
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(
					termType, true, true, true, true);
			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true,
					true, true, true);
			EchoOptionHandler echoopt = new EchoOptionHandler(true, false,
					true, false);
			client.addOptionHandler(ttopt);
			client.addOptionHandler(echoopt);
			client.addOptionHandler(gaopt);
			client.connect(host, port);
			return client;
		} catch (Exception ex) {
			// Disconnects a partly set-up client before rethrowing, so no open connection is left
			// behind.
			if (client.isConnected()) {
				client.disconnect();
			}
			throw ex;
		}
	}

	/**
	 * Each char goes out through write(int), which keeps only its low 8 bits. The stream is
	 * flushed once after the last char.
	 */
	public static void send(TelnetClient c, String toSend) throws IOException {
		OutputStream out = c.getOutputStream();
		while (toSend.length() > 0) {
			out.write(toSend.charAt(0));
			toSend = toSend.substring(1, toSend.length());
		}
		out.flush();
	}

}
