/*
 * Runs as a state machine driven by the HTTP client. processChallenge stores each challenge
 * payload and moves the state, and authenticate reads that state to pick and build the next
 * header. The state and payload are per instance, and isConnectionBased returns true, so one
 * object follows one connection's handshake. isComplete tells the client when to stop.
 */
package com.lanvezo.pas.content.commons.util.http;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM for commons-httpclient with NTLMv2 responses: the challenge is answered with a type 1
 * message, then the server's type 2 message with a type 3 message that jcifs builds for the
 * NTCredentials.
 */
public class NTLMScheme2 implements AuthScheme
{
    /**
     * Handshake states. INITIATED is a bare first challenge, and TYPE1_SENT and TYPE3_SENT are set
     * by authenticate. Only TYPE3_SENT and FAILED count as complete.
     */
    private static final int UNINITIATED = 0;
    private static final int INITIATED = 1;
    private static final int TYPE1_SENT = 2;
    private static final int CHALLENGE_RECEIVED = 3;
    private static final int TYPE3_SENT = 4;
    private static final int FAILED = 5;

    /**
     * This is set once, when the class loads, on jcifs's static configuration.
     */
    static
    {
        // 3 and above: LMv2 and NTLMv2 responses only.
        jcifs.Config.setProperty("jcifs.smb.lmCompatibility", "3");
    }

    private int state = UNINITIATED;
    private String challenge;

    public NTLMScheme2()
    {
    }

    public void processChallenge(String challenge) throws MalformedChallengeException
    {
        String trimmed = challenge.trim();
        // The prefix test ignores case, so "NTLM abc" and "ntlm abc" both pass. The rest, trimmed,
        // is the base64 payload.
        if (!trimmed.regionMatches(true, 0, getSchemeName(), 0, getSchemeName().length()))
            throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);

        this.challenge = trimmed.substring(getSchemeName().length()).trim();
        if (this.challenge.length() > 0)
            state = CHALLENGE_RECEIVED;
        else
            // A bare challenge after our messages means the server refused them.
            state = (state == UNINITIATED) ? INITIATED : FAILED;
    }

    public String getSchemeName()
    {
        return "ntlm";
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
        return true;
    }

    public boolean isComplete()
    {
        // TYPE1_SENT is not complete, so the client goes on to the round that sends the type 3
        // message.
        return state == TYPE3_SENT || state == FAILED;
    }

    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException
    {
        // method and uri are unused. This delegates with a null HttpMethod, which the other
        // overload never reads.
        return authenticate(credentials, (HttpMethod) null);
    }

    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException
    {
        if (!(credentials instanceof NTCredentials))
            throw new InvalidCredentialsException("NTLM needs NTCredentials, not " + credentials.getClass().getName());
        NTCredentials nt = (NTCredentials) credentials;

        byte[] message;
        if (state == CHALLENGE_RECEIVED)
        {
            try
            {
                // Bad base64 throws IllegalArgumentException and a malformed message throws
                // IOException. Both become AuthenticationException.
                Type2Message type2 = new Type2Message(Base64.getDecoder().decode(challenge));
                message = new Type3Message(type2, nt.getPassword(), nt.getDomain(), nt.getUserName(), nt.getHost(),
                    Type3Message.getDefaultFlags(type2)).toByteArray();
            }
            catch (IOException | IllegalArgumentException e)
            {
                throw new AuthenticationException("Invalid NTLM type 2 message: " + e.getMessage(), e);
            }
            // The state advances only after the type 3 message is built, so a failed decode leaves
            // it at CHALLENGE_RECEIVED.
            state = TYPE3_SENT;
        }
        else
        {
            // Every state except CHALLENGE_RECEIVED sends a type 1 message built from the domain
            // and host.
            message = new Type1Message(Type1Message.getDefaultFlags(), nt.getDomain(), nt.getHost()).toByteArray();
            state = TYPE1_SENT;
        }
        // The header value is the upper-case scheme name, a space and the base64 message.
        return "NTLM " + Base64.getEncoder().encodeToString(message);
    }
}
