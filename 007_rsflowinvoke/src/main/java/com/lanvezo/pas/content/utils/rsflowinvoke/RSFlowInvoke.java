/*
 * A command-line HTTP client that sends a GET, or a POST when a body is given, to one URL and
 * returns the response body as a string. main has parseCommandLine fill the instance fields, and
 * then invoke builds an HttpClient. invoke turns on Kerberos Negotiate auth when the krb5 config
 * file exists, adds basic credentials when a user name is set, and repeats the request until it
 * gets a 200 status or runs out of tries. When execution throws, invoke rewrites the host in url
 * to the next failover server and calls itself again, so retryAttempt and failoverAttempt are
 * state shared across those calls. The setters configure the same fields without the command line
 * and must be called before invoke.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.net.io.Util;

public class RSFlowInvoke
{
	/**
	 * Total tries per server, counting the first, so the default of 1 means no retry.
	 */
	private int retryCount = 1;
	/**
	 * Milliseconds to sleep between tries; -rw takes seconds and multiplies them by 1000.
	 */
	private int retryWait = 5 * 1000;
	/**
	 * Tries made so far against the current server; it is set back to 0 before each failover call.
	 */
	private int retryAttempt = 0;
	private static final int MAXRETRYCOUNT = 30;
	/**
	 * Index of the next failover server; it is never reset, so each one is tried at most once per
	 * instance.
	 */
	private int failoverAttempt = 0;

	private String username = "";
	private String password = "";
	private String url = "";
	/**
	 * Resolved against the working directory; whether this file exists decides if Kerberos is set
	 * up.
	 */
	private String krb5Conf = "krb5.conf";
	private String contentType = "text/xml";
	private String jaasConf = null;
	/**
	 * A non-empty value makes invoke send a POST instead of a GET.
	 */
	private String postDocument = null;
	/**
	 * Entries such as "host:port" that replace the host, and port if present, of url on failover.
	 */
	private String[] failoverCentrals = null;

	private boolean verbose = false;

	public String invoke()
		throws Exception
	{
		String result = "";

		//Encode the spaces in the url so it can be parsed as a URI
		// Only spaces are encoded; any other illegal character makes the URISyntaxException
		// propagate.
		URI uri = new URI(url.replace(" ", "%20"));

		if (verbose)
			System.out.println("Url--> " + uri.toASCIIString());

		try {
			HttpClient httpClient = new HttpClient();
			Credentials creds = null;

			// see if we need to do kerberos
			if ((new File(krb5Conf)).exists())
			{
				// With no JAAS path, or a path to a missing file, the bundled jaas.conf is
				// extracted so the login.config property below names a real file.
				if ((null == jaasConf) || !((new File(jaasConf)).exists()))
					grabJaasFileFromJar();

				// These are JVM-wide properties, so they also affect any other Kerberos use in the
				// same process.
				System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
				System.setProperty("java.security.krb5.conf", krb5Conf);
				System.setProperty("java.security.auth.login.config", jaasConf);

				// Register the NegotiateScheme Scheme with the HttpClient library.
				AuthPolicy.registerAuthScheme("Negotiate", NegotiateScheme.class);

				// setup priorities of authentication schemes.
				ArrayList<String> authPrefs = new ArrayList<String>();
				authPrefs.add("Negotiate");

				// The default params are global, so this scheme priority applies to every
				// HttpClient created afterwards in the JVM.
				HttpParams params = DefaultHttpParams.getDefaultParams();
				params.setParameter("http.auth.scheme-priority", authPrefs);

				// An empty credentials object registered for any host, port and realm, so a
				// Negotiate challenge from any server finds credentials to use.
				creds = new Credentials() {};
				httpClient.getState().setCredentials(new AuthScope(null,-1,null), creds);
			}

			// see if username was provided
			if (username.length() > 0)
			{
				// Preemptive mode sends the basic credentials with the first request instead of
				// waiting for a 401; uri.getPort() is -1 when the URL has no port, which AuthScope
				// treats as any port.
				httpClient.getParams().setAuthenticationPreemptive(true);
				creds = new UsernamePasswordCredentials(username,password);

				httpClient.getState().setCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM) ,creds);
			}

			HttpMethod method = null;

			if (null != postDocument && postDocument.length() > 0)
			{
				method = new PostMethod(uri.toString());
				// Asks the server to close the connection after the response.
				method.setRequestHeader("Connection", "Close");
				method.addRequestHeader("Content-Type", contentType);
				((PostMethod)method).setRequestEntity(new StringRequestEntity(postDocument));
			}
			else
				method = new GetMethod(uri.toString());

			//Set the retry handler
			HttpRetryHandler retry = new HttpRetryHandler();
			// The handler always refuses, so the library's own retrying is off and only the loop
			// below repeats requests.
			method.getParams().setParameter("http.method.retry-handler", retry);

			int status = 0;

			try
			{
				// Only non-200 statuses are retried, while exceptions jump to the catch. Example:
				// retryCount 3, retryWait 5000 and a server that always answers 503 gives tries at
				// about 0s, 5s and 10s, and the 503 body is then returned as a normal result.
				do
				{
					if (retryAttempt > 0)
					{
						if (verbose)
							System.out.println("Retry wait.  Waiting " + retryWait / 1000 + " seconds...");

						Thread.sleep(retryWait);
					}

					retryAttempt++;

					if (verbose)
						System.out.println("Try " + retryAttempt + " of " + retryCount);

					status = httpClient.executeMethod(method);
				}
				while (retryAttempt < retryCount && status != HttpStatus.SC_OK);

				// The status may still be non-200 here; the body is returned either way.
				String line = method.getStatusLine().toString();
				result = processIncoming(method.getResponseBodyAsStream());

				if (verbose)
				{
					System.out.println("Status: " + status);
					System.out.println(line);
				}
			}
			catch (Exception e)
			{
				if (verbose)
					System.out.println(e.getMessage());

				//Clean up the connection
				method.releaseConnection();

				if (null != failoverCentrals && failoverCentrals.length > 0 && failoverAttempt < failoverCentrals.length)
				{
					if (uri.getPort() != -1)
						url = url.replaceFirst(uri.getHost() + ":" + String.valueOf(uri.getPort()), failoverCentrals[failoverAttempt++]);
					else
						url = url.replaceFirst(uri.getHost(), failoverCentrals[failoverAttempt++]);

					// Each server gets the full number of tries.
					retryAttempt = 0;
					// The recursive call builds a new client for the rewritten url, and its
					// exception, if any, propagates back through every earlier level.
					result = invoke();
				}
				else
					throw e;
			}
			finally
			{
				//Clean up the connection
				method.releaseConnection();
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return result;
	}

	/**
	 * Command line entry point: parses the arguments and prints the response
	 * of the invoked url.
	 *
	 * @param args
	 *            A string array of command line arguments.
	 */
	public static void main(String[] args) 
	{
		RSFlowInvoke flowInvoke = new RSFlowInvoke();

		try {
			// parseCommandLine returns false after help, password creation or invalid arguments,
			// so nothing is invoked then.
			if (flowInvoke.parseCommandLine(args))
				System.out.println(flowInvoke.invoke());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected String processIncoming(InputStream in)
		throws IOException
	{
		StringBuilder builder = new StringBuilder();
		// Decodes with the platform default charset and appends 1000-char chunks until read
		// returns -1.
		InputStreamReader reader = new InputStreamReader(in);

		try
		{
			int bytesRead = 0;
			char buffer[] = new char[1000];

			while ((bytesRead = reader.read(buffer)) >= 0)
				builder.append(buffer, 0, bytesRead);
		}
		finally
		{
			if (null != reader)
				reader.close();
		}

		return builder.toString();
	}

	/**
	 * Options are matched case-insensitively, and an option that takes a value consumes the next
	 * argument via ++i, so a trailing one with no value throws ArrayIndexOutOfBoundsException. Any
	 * unrecognised argument becomes the url, and the last one wins.
	 */
	private boolean parseCommandLine(String[] args) throws Exception {
		boolean isValidCommandLine = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-?")) {
				printUsage();

				return false;
			}
			else if (args[i].equalsIgnoreCase("-u"))
				username = args[++i];
			else if (args[i].equalsIgnoreCase("-p"))
				password = args[++i];
			else if (args[i].equalsIgnoreCase("-ep"))
				password = TripleDES.decryptPassword(args[++i]);
			else if (args[i].equalsIgnoreCase("-v") || args[i].equalsIgnoreCase("-verbose"))
				verbose = true;
			else if (args[i].equalsIgnoreCase("-rc")) {
				// Example: -rc 50 stores 30 and prints the reset message, while -rc 30 stores 30
				// silently. A value of 0 or less still allows one try, since the loop is a
				// do-while.
				int retryCount = Integer.parseInt(args[++i]);
				this.retryCount = (retryCount >= MAXRETRYCOUNT) ? MAXRETRYCOUNT : retryCount;

				if (retryCount > MAXRETRYCOUNT)
					System.out.println("Resetting retryCount to the maximum (" + MAXRETRYCOUNT + ")");
			}
			else if (args[i].equalsIgnoreCase("-rw"))
				retryWait = Integer.parseInt(args[++i]) * 1000;
			else if(args[i].equalsIgnoreCase("-cp")){
				try {
					// Prints the result and stops parsing, so no request is made whatever other
					// arguments were given.
					System.out.println("Encrypted password*\n" + TripleDES.createPassword());
				}
				catch (Exception e) {
					System.out.println(e.getMessage());
				}

				return false;
			}
			else if (args[i].equalsIgnoreCase("-krb5")) {
				krb5Conf = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-jaas")) {
				jaasConf = args[++i];
			}
			else if (args[i].equalsIgnoreCase("-postXML")) {
				// A later post option overrides an earlier one's body and content type.
				postDocument = args[++i];
				contentType = "text/xml";
			}
			else if (args[i].equalsIgnoreCase("-postData")) {
					postDocument = args[++i];
					contentType = "application/x-www-form-urlencoded";
			}
			else if (args[i].equalsIgnoreCase("-postFile")) {
				// The file's lines are joined without line separators.
				postDocument = readFile(args[++i]);
				contentType = "text/xml";
			}
			else if (args[i].equalsIgnoreCase("-fb")) {
				// Split on commas with no trimming, so spaces become part of the host text.
				failoverCentrals = args[++i].split(",");
			}
			else {
				url = args[i];
				isValidCommandLine = true;
			}
		}

		// Returns true only if at least one positional argument was seen.
		if (args.length == 0 || isValidCommandLine == false) {
			printUsage();

			return false;
		}

		return true;
	}

	private String readFile(String fileName) throws Exception {
		String inLine = null;
		StringBuilder builder = new StringBuilder();
		BufferedReader bReader = new BufferedReader(new FileReader(fileName));

		try
		{
			// readLine strips line terminators, so a file containing "a" and "b" on two lines
			// yields "ab".
			while ((inLine = bReader.readLine()) != null) {
				builder.append(inLine);
			}
		}
		finally
		{
			bReader.close();
		}

		return builder.toString();
	}

	private void printUsage() {
		System.out.println("\nUsage: ");
		System.out.println("\n--Invoke Flow--\n");
		System.out.println("java -jar JRSFlowInvoke.jar <url> [-u -p -a -rc -rw -verbose]");
		System.out.println("     -u <username>");
		System.out.println("     -p <password>");
		System.out.println("     -ep <encrypted password>");
		System.out.println("     -krb5 <krb5.conf> default=krb5.conf");
		System.out.println("     -rc <retry count> default=0 max=" + MAXRETRYCOUNT);
		System.out.println("     -rw <retry wait (seconds)> default=5");
		System.out.println("     -fb <comma delimited list> list of server:port central servers to try if server in url is down");
		System.out.println("     -v || -verbose  all output is written to the screen");
		System.out.println("     -? || -h Display help");
		System.out.println("\n   To perform an HTTP Post instead of a GET use one of the follow switches");
		System.out.println("       -postData <url encoded name value pairs>");
		System.out.println("       -postXML  <valid xml string>");
		System.out.println("\t   -postFile <valid xml file name>");
		System.out.println("\n   Example:\n   java -jar JRSFlowInvoke.jar https://localhost:8443/PAS/services/http/list -u ofadmin -p password");
	}

	private void grabJaasFileFromJar()
		throws Exception
	{
		// The temp file is deleted at JVM exit, and jaasConf points at it for the rest of the run.
		File jaasFile = File.createTempFile("jaas", ".conf");
		InputStream in = null;
		FileOutputStream fileWriter = null;

		try
		{
			jaasFile.deleteOnExit();
			in = RSFlowInvoke.class.getClassLoader().getResourceAsStream("jaas.conf");
			fileWriter = new FileOutputStream(jaasFile);
			Util.copyStream(in, fileWriter);
		}
		finally {
			if (null != in) in.close();
			if (null != fileWriter) fileWriter.close();
		}

		jaasConf = jaasFile.getAbsolutePath();
	}

	public void setKrb5Conf(String krb5Conf) {
		this.krb5Conf = krb5Conf;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Unlike -rc, this value is not capped at MAXRETRYCOUNT.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Takes milliseconds, whereas -rw takes seconds.
	 */
	public void setRetryWait(int retryWait) {
		this.retryWait = retryWait;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPostDocument(String postDocument) {
		this.postDocument = postDocument;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setJaasConf(String jaasConf) {
		this.jaasConf = jaasConf;
	}

	public void setFailbackServers(String[] serverArr) {
		//processing not complete as of yet
	}
}
