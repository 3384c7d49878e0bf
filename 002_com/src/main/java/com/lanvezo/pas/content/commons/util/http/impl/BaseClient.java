/*
 * Wraps one commons-httpclient HttpClient and its HttpState, so cookies, proxy settings and
 * per-host credentials carry over between requests made through the same instance. execute is the
 * main path. It sets up authentication and timeouts for the given method, runs it, reads the body
 * as text, times the send and the read, and always releases the connection. Static helpers build
 * and encode request URLs, resolve links against a page URL and pull href links out of HTML.
 */
package com.lanvezo.pas.content.commons.util.http.impl;

import com.lanvezo.pas.content.commons.util.http.NTLMScheme2;
import com.lanvezo.pas.content.commons.util.ssl.DirtySSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class BaseClient 
{
	private HttpClient client = new HttpClient();
	
	public BaseClient(Cookie[] cookies)
	{
		client.setState(new HttpState());
		client.getState().setCookiePolicy(CookiePolicy.COMPATIBILITY);
		SetCookies(cookies);
	}
	
	public void SetCookies(Cookie[] cookies)
	{
		//Set the initial cookies
		client.getState().addCookies(cookies);
	}
	
	public BaseClient() 
	{
		//Let httpClient List the cookies
		this(new Cookie[0]);
	}
		
	protected static void OpenSSL() throws Exception
	{
		DirtySSL.AllowDirtySSL();
	}
	
	protected static void OpenSSL(String keystoreUrl, String keystorePassword, boolean trustAllRoots) throws Exception
	{
		DirtySSL.AllowDirtySSL(keystoreUrl, keystorePassword, 443, trustAllRoots);
	}
	
	//this sets up an NT Credential for the global client (useful for a proxy or for future calls)
	public void configProxy(String proxyHost, String username, String password, int proxyPort) throws Exception
	{
		// A null or empty proxy host changes nothing. Credentials are added only when a user name
		// is given, since GetNTCredentials returns null otherwise, and they apply to that proxy
		// host and port only.
		if(proxyHost != null && proxyHost.length() > 0)
		{
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
						
			//get windows credentials and set them for future calls
			NTCredentials creds = WebPageCredentialReader.GetNTCredentials(InetAddress.getLocalHost().getHostName(), username, password);
			
			if(creds != null)
				client.getState().setProxyCredentials(new AuthScope(proxyHost, proxyPort), creds);
		}
	}
	
	/**
	 * The auth scheme registration is global to the library and runs on every execute, so the
	 * JVM's NTLM handler becomes NTLMScheme2.
	 */
	private void setCredentials(HttpMethod method, URL myUrl, String username, String password) throws Exception
	{
		//Register NTLMv2 for credentials
		AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, NTLMScheme2.class);
		String domain = "";
		
		//Use UTF-8 charset
		method.getParams().setParameter(HttpMethodParams.CREDENTIAL_CHARSET, Charset.forName("UTF-8").name());
		
		if(username != null && username.length() > 0)
		{
			//Use preemtive auth
			client.getState().setAuthenticationPreemptive(true);
			
			String[] userCreds = username.split("\\\\");
			if(userCreds.length == 2)
			{
				// For a domain login, the Connection: Close header set by the getMethod overrides
				// is dropped, because NTLM authenticates a connection and its handshake needs that
				// connection kept open.
				method.removeRequestHeader("Connection");
				domain = userCreds[0];
				username = userCreds[1];
			}
			
			NTCredentials creds = new NTCredentials(username, password, InetAddress.getLocalHost().getHostName(), domain);
			
			client.getState().setCredentials(null, myUrl.getHost(), creds);
		}
		else
		{
			// The state is shared across calls, so a request without a user name replaces the
			// credentials an earlier call stored for the same host.
			client.getState().setAuthenticationPreemptive(false);
			client.getState().setCredentials(null, myUrl.getHost(), null);
		}
	}
	
	public static void setupSSLConnection( boolean trustAllRoots, String keystore, String keyStorePassword ) throws Exception
	{
		//setup certs, if it's not HTTPS it won't matter
		boolean useClientCert = false;
		
		// A non-empty keystore takes precedence and is used with port 443 and the trustAllRoots
		// flag. trustAllRoots alone selects the no-argument OpenSSL, and with neither set nothing
		// is configured.
		if(keystore != null && keystore.length() > 0)
			useClientCert = true;

		if(useClientCert)
			OpenSSL(keystore, keyStorePassword, trustAllRoots);
		else if(trustAllRoots)
			OpenSSL();	
	}
	
	protected String processIncoming(InputStream docStream, String charset) throws IOException
	{
		
		// Reads the whole stream into a string in 1000-character chunks until read returns -1.
		// Closing the reader also closes the stream.
		InputStreamReader reader = new InputStreamReader(docStream, charset);
		try
		{
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1000];
			
			while(true)
			{
				int b = reader.read(buffer);
				
				if(b < 0)
					break;
				
				builder.append(buffer, 0, b);
							
			}
			return builder.toString();
		}
		finally
		{
			if(null != reader)
				reader.close();	
		}		
	}
	
	public Cookie[] getCookies()
	{
		return client.getState().getCookies();
	}
	
	/**
	 * The request target comes from the method itself; url only supplies the host that credentials
	 * are bound to.
	 */
	public <K extends HttpMethodBase> BaseClientResponse execute(K base, URL url, 
			String username, String password, int timeout) throws Exception
	{		
		String document = "";
		InputStream docStream = null;
		int response = 0;
		long startTime = System.currentTimeMillis();
		
		//Configure auth
		setCredentials(base, url, username, password);
		
		//Set timeout stuff
		if(timeout >= 0)
		{
			//Connection timeout
			client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);		
			// Timeouts are in milliseconds and are set on the shared connection manager. A
			// negative timeout keeps whatever an earlier call set, and zero means no connect
			// timeout.
			client.getHttpConnectionManager().getParams().setStaleCheckingEnabled(false);
		}
		
		//Use strict http parsing
		base.getParams().makeStrict();
		
		try
		{
			
			response = client.executeMethod(base);			
			long responseTime = System.currentTimeMillis() - startTime;
			
			startTime = System.currentTimeMillis();	
			// The body is read after executeMethod returns, and the time this takes is reported
			// separately as pageLoadTime. A null stream leaves the document empty.
			docStream = base.getResponseBodyAsStream();
			
			if(docStream != null)			
				document = processIncoming(docStream, base.getResponseCharSet());
			
			long pageLoadTime = System.currentTimeMillis() - startTime;
			
			//get the url
			URI resolved = base.getURI();
			
			return new BaseClientResponse(document, response, responseTime, pageLoadTime, resolved.toString());
		}
		finally
		{
			if(null != docStream)
				docStream.close();	
			
			if(null != base)
			{
				//Just in case, cleanup
				try
				{
					// Releasing the connection runs even when the request or the read throws. A
					// failure here is only printed, so it cannot hide the original exception or
					// the result.
					base.releaseConnection(); 
				}
				catch(Exception ex)
				{
					System.out.println("JRAS->HttpClientGet exception:  Unable to release HTTP connection.");
				}
			}
		}		
	}
	
	
	/*
	 * URL-encodes the path segments and query parameters of the given URL,
	 * keeping the scheme and host as they are
	 */
	private static String encodeURL(String url) throws Exception
	{
		StringBuilder surl = new StringBuilder();
		// Splitting on "/" with limit -1 keeps a trailing empty piece. The pieces are the scheme,
		// the empty text between the two slashes, the host, the path segments and a last segment
		// that may hold the query.
		String[] pieces = url.split("/", -1);
	
		surl.append(pieces[0] + "//");
		
		if(2 < pieces.length - 1)
			surl.append(pieces[2] + "/");
		
		for(int i = 3; i < pieces.length - 1; i++)
			surl.append(URLEncoder.encode(pieces[i], "UTF-8") + "/");
		
		String lastPiece = pieces[pieces.length - 1];
		if(lastPiece.contains("?"))
		{
			if(lastPiece.indexOf("?") >= 0)
			{
				surl.append(URLEncoder.encode(lastPiece.substring(0, lastPiece.indexOf("?")), "UTF-8") + "?");
				
				String[] getParts = lastPiece.substring(lastPiece.indexOf("?") + 1).split("&");
				for(int i = 0; i < getParts.length; i++)
				{
					if(getParts[i].indexOf("=") > 0)
					{
						surl.append(
								URLEncoder.encode(getParts[i].substring(0, getParts[i].indexOf("=")), "UTF-8") + 
								"=" + 
								URLEncoder.encode(getParts[i].substring(getParts[i].indexOf("=") + 1), "UTF-8") +
								"&");
					}
					else
					{
						surl.append(URLEncoder.encode(getParts[i], "UTF-8") + "&");
					}
				}
				//Remove last &
				surl.deleteCharAt(surl.length() - 1);
			}
		}
		else
		{
			surl.append(URLEncoder.encode(lastPiece, "UTF-8"));
		}
		
		// URLEncoder writes spaces as "+", and literal pluses are already %2B at this point, so
		// every remaining "+" becomes %20. For example, segment "a b" ends as "a%20b", and query
		// "x=1 2&y" as "x=1%202&y".
		return surl.toString().replaceAll("\\+", "%20");
	}
	
	public static URL getUrl(String url, boolean encode) throws MalformedURLException
	{
		if(!url.startsWith("http"))
			url = "http://" + url;
		
		if(encode)
		{
			try
			{
				url = encodeURL(url);
			}
			catch(Exception ex)
			{
				System.out.println("Encoding Exception: " + ex.toString());
			}
		}
		return new URL(url);
	}
	
	private static boolean isGoodURL(String toTest)
	{
		// Rejects empty links, mailto: links in any case, in-page anchors starting with "#" and
		// links ending in .css.
		if(toTest.length() <= 0)
			return false;
		else if(toTest.toLowerCase().indexOf("mailto:") == 0)
			return false;
		else if(toTest.indexOf("#") == 0)
			return false;
		else if(toTest.toLowerCase().endsWith(".css"))
			return false;
		
		return true;
	}
	
	/*
	 * This method cannot be used for normalizing the main url, as this expects there to be
	 * a previous URL
	 */
	public static String normalizeURL(String url, String startingURL)
	{		
		//HttpURL will assume http.. we want to force that as well
		if(!startingURL.startsWith("http://") && !startingURL.startsWith("https://"))
			startingURL = "http://" + startingURL;
		
		try
		{
			// A relative link is resolved against the starting page. For example, "b.html" against
			// a page at /dir/a.html gives /dir/b.html on the same host. Any parse failure returns
			// an empty string.
			HttpURL parent = new HttpURL(startingURL);
			HttpURL uri = new HttpURL(url);
			
			//combine if relative
			if(!uri.isAbsoluteURI())
				uri = new HttpURL(parent, uri);
			
			url = uri.toString();
			
			//by default, HttpClient will not encode ;'s
			url = url.replaceAll(";", "%3b");
		}
		catch(Exception ex)
		{
			return "";
		}
		
		return url;
	}
	
	public static String getURLs(String document, String startingURL)
	{
		Pattern href = Pattern.compile("href=\".*?\"", Pattern.MULTILINE);
		Matcher matcher = href.matcher(document);
		ArrayList<String> urls = new ArrayList<String>();
		
		String current;
		while(matcher.find())
		{
			try
			{
				//remove href
				current = matcher.group();
				current = current.replaceAll("^href=\"", "");
				current = current.replaceAll("\"$", "");
			
				//default
				current = current.replaceAll("/$", "");
				
				//if it has the javascript tage, we need to fudge the data
				if(current.indexOf("javascript:") > -1)
				{
					//take the stuff in between the quotes
					String[] insplit = current.split("\\('");
					// For a link such as javascript:open('p.html'), the text between "('" and the
					// next "'" is kept. A javascript link without "('" throws here and is skipped
					// by the catch.
					insplit = insplit[1].split("'");
					current = insplit[0];
				}
			}
			catch(Exception ex)
			{
				continue;
			}
			
			//check for good url
			if(!isGoodURL(current))
				continue;
			
			//We need to handle the case of http:// or https://, but not URL encoded
			current = normalizeURL(current, startingURL);
			
			// Duplicates are dropped after normalizing, keeping the order in which links are first
			// seen. The result is joined with ";", or is empty when no link survives.
			if(!urls.contains(current))
				urls.add(current);
		}
		
		//Return the final output
		Iterator<String> iter = urls.iterator();
		if(!iter.hasNext())
			return "";
		
		String out = iter.next();
		while(iter.hasNext())
			out += ";" + iter.next();
		
		return out;
	}
	
	public void setParameter(String name, String value)
	{
		//Convenience function
		client.getParams().setParameter(name, value);
	}
}
