/*
 * Turns connection details into a repeatable hex session name by joining tokens with colons and
 * hashing them with one shared digest, so equal inputs give equal names.
 */
package com.lanvezo.pas.content.commons.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Utility class that provides a reliable way of naming a session for
 *  reusable connections.
 */
public abstract class Session 
{
    /**
     * SHA-256 where the platform offers it, otherwise MD5; null only if neither exists.
     */
    private static MessageDigest digest;
    static {
        try {
            try
            {
                digest = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e) {
                digest = MessageDigest.getInstance("MD5");
            }
        }
        catch (NoSuchAlgorithmException f) {
            digest = null;
        }
    }

    protected static String computeSessionId(
            String host, String username, String pass, int port, String protocol, String propToken)
    {
        // The hashed text is host:username:pass:port:protocol:propToken, and the prefix is added
        // after hashing.
        return "vimSession:" + computeSession(host, username, pass, Integer.toString(port), protocol, propToken);
    }

    public static String computeSession(String ... tokens)
    {
        assert tokens != null && tokens.length > 0;

        /*
         * Build the string token for hashing.
         */
        StringBuilder sb = new StringBuilder(tokens.length * 2);
        byte[] bytes = "".getBytes();
        for (int k=0; k < tokens.length; ++k)
        {
            if (k > 0)
            {
                sb.append(":");
            }
            sb.append(tokens[k]);
        }

        // calculate digest
        synchronized (digest)
        {
            // All callers share this digest, so reset, update and digest run under its lock to
            // keep concurrent hashes apart.
            digest.reset();
            digest.update(sb.toString().getBytes());
            bytes = digest.digest();
        }

        StringBuilder hxStr = new StringBuilder();
        for (int i=0; i < bytes.length; ++i)
        {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Pads so every byte gives two characters, e.g. 0x0A becomes "0a", not "a".
            if (hex.length() == 1)
            {
                hxStr.append('0');
            }
            hxStr.append(hex);
        }

        return hxStr.toString();
    }
}
