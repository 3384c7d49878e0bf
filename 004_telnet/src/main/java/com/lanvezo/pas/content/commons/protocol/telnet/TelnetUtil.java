/*
 * Opens telnet connections, wraps their input in a reader chosen by a terminal-type string, and
 * logs in by matching prompts. The static connect methods register terminal-type,
 * suppress-go-ahead and echo option handlers and then connect. authenticate reads the wrapped
 * stream and sends the username and password once text ending in a matching prompt arrives. It can
 * also check the host's reply, then pushes the leftover text back into the stream. The
 * terminal-type string picks the stream mapper, while the host is told "ASCII" for the mapper
 * names "w2k" and "stripansi".
 */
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

/**
 * A class to simplify taking actions on a telnet stream.
 */

public class TelnetUtil {

	/**
	 * Matched as case-sensitive suffixes of the trimmed text read so far, so both the capitalised
	 * and lower-case forms are listed.
	 */
	private static final String[] commonUserPrompts = {"username:",
		"Username:",
		"login",
		"login:",
		"username",
		"user",
		"identity",
		"identity:"};

	private static final String[] commonPasswordPrompts = {"password:",
		"password",
		"Password:",
		"pass:",
		"pass"};

	public static String getTermType(ActionRequest request) {
		return getTermType((String)request.getParameters().map("termType"));
	}

	/**
	 * Null or empty falls back to "ASCII"; for example "" gives "ASCII" and "w2k" is returned
	 * unchanged.
	 */
	public static String getTermType(String opt) {
		String termType;
		if (null != opt && opt.length() > 0)
			termType = opt;
		else
			termType = "ASCII";
		return termType;
	}

	/**
	 * Connects without registering any option handlers, unlike the static connect methods.
	 */
	public void connect(TelnetClient client, Pair<String, Integer> destination) throws Exception {
		client.connect(destination.getFirst(), destination.getSecond());
	}

	public WriteableInputStream getInputStream(TelnetClient client, String termType) {
		InputStream in = client.getInputStream();
		WriteableInputStream toRet = null;
		// The match ignores case, so "StripANSI" also selects the ANSI-stripping mapper; a null
		// termType throws NullPointerException here.
		if (termType.toLowerCase().equals("stripansi")) {
			toRet = new ANSIStripMapperStream(in);
		}
		else if (termType.toLowerCase().equals("w2k")) {
			toRet = new Win2kMapperStream(in);
		}
		else {
			// Any other type, such as the default ASCII, is read as it comes.
			toRet = new WriteableInputStream(in);
		}
		return toRet;
	}

	/**
	 * Sends only when the trimmed text read so far ends with one of the prompts:
	 * "Welcome\r\nlogin: " trims to "...login:", which matches "login:". A null terminator means
	 * "\n".
	 */
	private static boolean sendAuthPortion(String[] prompt, String authString,
										   String read, TelnetClient client,
										   String newlineCharacters)
	throws Exception {
		if (endsWith(read.trim(), prompt)) {
			if (newlineCharacters == null)
				newlineCharacters = "\n";
			send(client, authString + newlineCharacters);
			return true;
		} else {
			return false;
		}
	}

	public static void authenticate(TelnetClient client, WriteableInputStream in,
									long timeout, String username,
									String password, String usernamePromptString,
									String passwordPromptString,
									boolean requiresValidLogin,
									String termType)
	throws Exception {
		authenticate(client, in, timeout, username, password, usernamePromptString,
					 passwordPromptString, requiresValidLogin, termType, null);
	}

	public static void authenticate(TelnetClient client, WriteableInputStream in,
									long timeout, String username,
									String password, String usernamePromptString,
									String passwordPromptString,
									boolean requiresValidLogin,
									String termType, String newlineCharacters)
	throws Exception {

		// Null and empty prompts both select the built-in lists below.
		if (usernamePromptString == null)
			usernamePromptString = "";
		if (passwordPromptString == null)
			passwordPromptString = "";

		String[] uPrompts;
		String[] pPrompts;
		if (usernamePromptString.length() == 0) {
			uPrompts = TelnetUtil.commonUserPrompts;
		} else {
			// Trimmed because the text it is compared with is trimmed, so a trailing space in the
			// prompt would otherwise never match.
			uPrompts = new String[1];
			uPrompts[0] = usernamePromptString.trim();
		}

		if (passwordPromptString.length() == 0) {
			pPrompts = TelnetUtil.commonPasswordPrompts;
		} else {
			pPrompts = new String[1];
			pPrompts[0] = passwordPromptString.trim();
		}

		authenticate(client, in, timeout, username, password, uPrompts, pPrompts,
					 requiresValidLogin, termType, newlineCharacters);
	}

	/**
	 * Returns false for an empty array and stops at the first suffix that matches.
	 */
	private static boolean endsWith(String toCheck, String[] ends) {
		for (int count = 0; count < ends.length; count++) {
			if (toCheck.endsWith(ends[count]))
				return true;
		}
		return false;
	}

	/**
	 * Logs in looking for any of the given username and password prompts, answering each with
	 * "\n".
	 */
	public static void authenticate(TelnetClient client,
			WriteableInputStream input, long timeout, String username,
			String password, String[] usernamePrompt, String[] passwordPrompt,
			boolean validateLogin, String termType) throws Exception {
		authenticate(client, input, timeout, username, password, usernamePrompt,
				passwordPrompt, validateLogin, termType, null);
	}

	public static void authenticate(TelnetClient client, WriteableInputStream in,
									long timeout, String username,
									String password, String[] usernamePrompt,
									String[] passwordPrompt,
									boolean requiresValidLogin, String termType,
									String newlineCharacters)
	throws Exception {
		boolean sentPassword = false;
		boolean sentUsername = false;
		// When validation is off, the reply check counts as already done, so the loop ends as soon
		// as the password is sent.
		boolean sentNoLineTermOnResponse = !requiresValidLogin;
		long startTime = System.currentTimeMillis();
		String read = "";
		// The loop ends on timeout, on disconnect, on the break below, or once the password is
		// sent and a reply has been seen.
		while ((sentPassword == false || sentNoLineTermOnResponse == false)
				&& (System.currentTimeMillis() - startTime) < timeout
				&& client.isConnected()) {
			String thisread = IOUtil.read(in); //may block
			read += thisread;
			//only look at the response to the password once something
			//other than whitespace has been received
			if (sentPassword && thisread.trim().length() > 0) {
				// Set before the prompt check so that the break below leaves the loop with both
				// flags done.
				sentNoLineTermOnResponse = true;
				//the trimmings of the read is used because there is no guarantee that
				//this whole string will be in one block of data
				if (endsWith(read.trim(), usernamePrompt) ||
					endsWith(read.trim(), passwordPrompt)) {
					throw new Exception("Login Validation failed. Received username or password prompt after login.");
				}

				try {
					Thread.sleep(30);
				}
				catch (Exception ex) { }

				//text not terminated by \r or \n is taken as the new prompt,
				//so the login is complete; otherwise keep waiting for it
				if (!read.endsWith("\n") && !read.endsWith("\r")) {
					break;
				}
				// The reply ended in a line break, so it is not yet the final prompt; clearing the
				// flag keeps the loop reading.
				sentNoLineTermOnResponse = false;
			}

			//send the username and then the password once their prompts appear
			if (sentUsername == false) {
				// Clearing read after a send stops the same prompt text from matching again. If
				// the password prompt arrives first, the password is sent and the username never
				// is.
				sentUsername = sendAuthPortion(usernamePrompt, username, read, client, newlineCharacters);
				if (sentUsername)
					read = "";
			}

			if (sentPassword == false) {
				sentPassword = sendAuthPortion(passwordPrompt, password, read, client, newlineCharacters);
				if (sentPassword)
					read = "";
			}
			try {
				//short wait so that prompts following the username are caught
				Thread.sleep(10);
			}
			catch (InterruptedException ex) { }
		}

		// Success is judged only by time and connection state. Text read after the last send,
		// including the prompt that ended validation, is returned to the stream for the next
		// reader.
		if ((System.currentTimeMillis() - startTime) < timeout
				&& client.isConnected()) {
			//logged in, so put everything read after the authentication
			//back into the input stream
			in.addWaiting(read);
		}
		else {
			Exception e;
			if (client.isConnected()) {
				e = new Exception("telnet timed out while logging in to host after " + timeout + "ms. Last text read was:" +read);
			}
			else {
				e = new Exception("telnet connection closed by remote host while logging in to host after " + timeout + "ms. Last text read was:" + read);
			}
			// Notes are appended password first, so a message with both ends "Password had been
			// sent. Username had been sent."
			if (sentPassword == true) {
				e = new Exception(e.getMessage() +" Password had been sent.");
			}
			if (sentUsername == true) {
				e = new Exception(e.getMessage() +" Username had been sent.");
			}
			throw e;
		}
	}

	/**
	 * Connects to host, which may end in ":port"; the telnet port 23 otherwise.
	 */
	public static TelnetClient connect(String host, long timeout, String termType)
	throws Exception {
		// Only the part between the first and second colon is parsed: "router:2323" gives host
		// "router" and port 2323. "router:" has no second part and fails, like a non-numeric port.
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
		return connect(host, port, timeout, termType);
	}

	public static TelnetClient connect(String ip, int port, long timeout, String termType)
	throws Exception {
		TelnetClient client = new TelnetClient();
		try {
			// Mapper names only choose the local stream wrapper, so the host is offered plain
			// "ASCII".
			if (termType.toLowerCase().equals("w2k")
					|| termType.toLowerCase().equals("stripansi")) {
				termType = "ASCII";
			}
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(
					termType,
					true,
					true,
					true,
					true);

			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(
					true,
					true,
					true,
					true);
			EchoOptionHandler echoopt = new EchoOptionHandler(
					true,
					false,
					true,
					false);
			// Handlers are registered before connect so that option negotiation takes part from
			// the start of the session.
			client.addOptionHandler(ttopt);
			client.addOptionHandler(echoopt);
			client.addOptionHandler(gaopt);
			client.connect(ip, port);
			return client;
		} catch (Exception ex) {
			// A partly opened client is closed before the original exception is rethrown, so the
			// caller never receives a half-built client.
			if (client.isConnected())
				client.disconnect();
			throw ex;
		}
	}

	/**
	 * Each char goes through write(int), which keeps only its low eight bits; the output is
	 * flushed once, after the last character.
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
