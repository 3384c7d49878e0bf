/*
 * Checks the WS-Security output of WSSESecurity on a fixed SOAP message by searching the processed
 * text for expected elements. It covers username tokens in text and digest form, timestamps, X.509
 * signatures, an encrypted body, and the refusal to sign and encrypt at once. A JKS keystore, made
 * once by keytool before all tests, supplies the key, and security() builds each configuration
 * from it.
 */
package com.lanvezo.pas.content.commons.util.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanvezo.pas.content.commons.util.webservice.WSSESecurity.PASSWORD_TYPE;

public class WSSESecurityTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String MESSAGE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Header/><soapenv:Body><getQuote xmlns=\"urn:quotes\"><symbol>ACME</symbol></getQuote></soapenv:Body>"
        + "</soapenv:Envelope>";

    /**
     * Path of the keystore, set by makeKeystore before any test runs and shared by all of them.
     */
    static String keystore;

    /** A keystore made by keytool, whose alias and key password are the user's name and password. */
    @BeforeClass
    public static void makeKeystore() throws Exception
    {
        keystore = new File(tmp.getRoot(), "wss.jks").getPath();
        // The store password storepw and the key password signerpw differ, and setKeystore
        // receives them as separate arguments.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer",
            "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA1withRSA", "-dname", "CN=signer", "-validity", "2", "-storetype", "JKS",
            "-keystore", keystore, "-storepass", "storepw", "-keypass", "signerpw").inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    /**
     * Builds a WSSESecurity from flags. user adds a username token with the alias and key password
     * as credentials and the given password type. sign and encrypt are passed through. The
     * keystore is always set, even when neither is asked for.
     */
    static WSSESecurity security(boolean user, boolean sign, boolean encrypt, PASSWORD_TYPE type)
    {
        WSSESecurity security = new WSSESecurity();
        if (user)
            security.setAuthenticationDetails("signer", "signerpw", type);
        security.setSign(sign);
        security.setEncrypt(encrypt);
        security.setKeystore(null, "signer", "signerpw", "storepw", keystore, "JKS");
        return security;
    }

    /**
     * ValueType of an X.509 v3 binary security token from the OASIS token profile; its presence
     * shows the signed output carries the certificate.
     */
    static final String X509 = "ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3\"";

    @Test
    public void usernameTokenWithTimestampInTextAndDigest() throws Exception
    {
        String text = security(true, false, false, PASSWORD_TYPE.TEXT).process(MESSAGE);
        String digest = security(true, false, false, PASSWORD_TYPE.DIGEST).process(MESSAGE);

        assertTrue(text, text.contains("<wsse:Username>signer</wsse:Username><wsse:Password Type="
            + "\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">signerpw</wsse:Password>"));
        assertTrue(text.contains("<wsu:Timestamp"));
        assertTrue(digest, digest.contains("#PasswordDigest\">"));
        // The digest form must not contain the plain password anywhere.
        assertFalse(digest.contains("signerpw"));
        // A WSSESecurity with nothing set returns the message unchanged.
        assertEquals(MESSAGE, new WSSESecurity().process(MESSAGE));
    }

    @Test
    public void x509Signature() throws Exception
    {
        String signed = security(false, true, false, null).process(MESSAGE);

        assertTrue(signed, signed.contains(X509));
        assertTrue(signed.contains("<ds:SignatureValue>"));
        // Signing leaves the body readable.
        assertTrue(signed.contains("<symbol>ACME</symbol>"));
    }

    @Test
    public void encryptedBody() throws Exception
    {
        // Called statically, with no WSSESecurity instance configured.
        String encrypted = WSSESecurity.encryptSOAPBody(MESSAGE, "signer", "signerpw", "signer", "signerpw", "storepw", keystore, "JKS", true);

        assertTrue(encrypted, encrypted.contains("<xenc:EncryptedData"));
        // The symbol text is absent from the output, so the body was encrypted, not copied.
        assertFalse(encrypted.contains("ACME"));
    }

    @Test
    public void usernameWithSignatureMakesAnX509Signature() throws Exception
    {
        String signed = security(true, true, false, PASSWORD_TYPE.TEXT).process(MESSAGE);

        assertTrue(signed, signed.contains("<wsse:Username>signer</wsse:Username>"));
        assertTrue(signed.contains(X509));
        assertTrue(signed.contains("<ds:SignatureValue>"));
        // Splitting on the opening tag gives one more piece than there are tags. The check
        // therefore proves exactly one timestamp when a username token and a signature are
        // combined.
        assertEquals(1, signed.split("<wsu:Timestamp").length - 1);
    }

    @Test
    public void usernameWithEncryption() throws Exception
    {
        String encrypted = security(true, false, true, PASSWORD_TYPE.TEXT).process(MESSAGE);

        assertTrue(encrypted, encrypted.contains("<wsse:Username>signer</wsse:Username>"));
        assertTrue(encrypted.contains("<xenc:EncryptedData"));
        assertFalse(encrypted.contains("ACME"));
        // Likewise, exactly one timestamp when a username token and encryption are combined.
        assertEquals(1, encrypted.split("<wsu:Timestamp").length - 1);
    }

    @Test
    public void encryptingAndSigningTogetherIsRefused() throws Exception
    {
        try
        {
            // Only UnsupportedOperationException passes. If process returns normally, the
            // assertTrue(false) fails the test.
            security(true, true, true, PASSWORD_TYPE.TEXT).process(MESSAGE);
            assertTrue("expected a refusal", false);
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }
}
