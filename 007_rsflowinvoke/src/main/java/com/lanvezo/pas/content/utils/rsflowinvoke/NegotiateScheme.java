/*
 * Implements the HTTP client's Negotiate scheme. processChallenge checks and stores the server's
 * challenge, and marks the exchange complete when a second challenge arrives after the first.
 * authenticate(Credentials, HttpMethod) builds a JGSS context for the request's host and returns
 * "Negotiate " followed by the Base64 token. The overload without the HttpMethod always throws,
 * because it has no host to name the service.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import java.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Answers "WWW-Authenticate: Negotiate" with a SPNEGO token that JGSS makes for the service
 * HTTP@host. The identity comes from the JAAS login that RSFlowInvoke configures, not from the
 * Credentials object.
 */
public class NegotiateScheme implements AuthScheme
{
	/**
	 * Mechanism OID handed to createContext in authenticate.
	 */
	private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

	/**
	 * Last challenge received; null until processChallenge first runs, and also the value getID
	 * returns.
	 */
	private String challenge = null;
	private boolean complete = false;

	public NegotiateScheme()
	{
	}

	public void processChallenge(String challenge)
		throws MalformedChallengeException
	{
		// Trimmed, case-insensitive prefix test: "  negotiate abc" passes, while "Basic realm=x"
		// throws.
		if (!challenge.trim().regionMatches(true, 0, getSchemeName(), 0, getSchemeName().length()))
			throw new MalformedChallengeException("Invalid Negotiate challenge: " + challenge);

		// A second challenge after the token was sent means the server refused it.
		complete = this.challenge != null;
		this.challenge = challenge;
	}

	public String getSchemeName()
	{
		return "Negotiate";
	}

	public String getParameter(String name)
	{
		return null;
	}

	public String getRealm()
	{
		return null;
	}

	public String getID()
	{
		return challenge;
	}

	public boolean isConnectionBased()
	{
		// True ties the scheme to one connection, which the Negotiate handshake requires.
		return true;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public String authenticate(Credentials credentials, String method, String uri)
		throws AuthenticationException
	{
		throw new AuthenticationException("Negotiate needs the request's host");
	}

	public String authenticate(Credentials credentials, HttpMethod method)
		throws AuthenticationException
	{
		try
		{
			String host = method.getURI().getHost();
			GSSManager manager = GSSManager.getInstance();
			GSSName service = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
			GSSContext context = manager.createContext(service, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
			// With mutual auth off, no reply token from the server is needed to finish.
			context.requestMutualAuth(false);

			// An empty input gives the opening token; the context is disposed right after, so each
			// call makes exactly one fresh token.
			byte[] token = context.initSecContext(new byte[0], 0, 0);
			context.dispose();
			return getSchemeName() + " " + Base64.getEncoder().encodeToString(token);
		}
		catch (GSSException e)
		{
			throw new AuthenticationException("Kerberos token could not be made: " + e.getMessage(), e);
		}
		catch (URIException e)
		{
			throw new AuthenticationException(e.getMessage(), e);
		}
	}
}
