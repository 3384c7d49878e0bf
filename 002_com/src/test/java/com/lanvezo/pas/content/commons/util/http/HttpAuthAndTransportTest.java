/*
 * Drives the HttpClientGet action through HttpActionsTest.run against JDK HttpServer and
 * HttpsServer instances. Each server is bound to a free loopback port and stopped in a finally
 * block. One test plays an NTLM server through a full handshake, then recomputes the NTLMv2 proof
 * from the captured type 3 message. Two tests run HTTPS servers that httpsServer builds from
 * keystores keystore() generates with keytool. The last test stands in for a proxy and records the
 * request target. Handlers hand values back through one-element arrays, which the test reads after
 * the action returns.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class HttpAuthAndTransportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Server challenge put into the type 2 message. The NTLMv2 check at the end of the NTLM test
     * feeds the same eight bytes into the HMAC, so both uses must stay equal.
     */
    private static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

    @Test
    public void ntlmAnswersWithAnNtlmV2TypeThreeMessage() throws Exception
    {
        // A one-element array, because the handler lambda can only capture effectively final
        // locals; it holds the type 3 message for the checks made after the server stops.
        Type3Message[] received = new Type3Message[1];
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort(). A
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Reads the request body to its end before answering, so none of it is left on the
            // connection that the next leg of the handshake uses.
            exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only an Authorization header starting with "NTLM " yields a token, Base64-decoded
            // from the text after that five-character prefix. Any other header is treated as no
            // header.
            byte[] token = auth != null && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : null;
            // Three legs. No token gets a bare NTLM challenge. A token whose byte 8 is 1 is a type
            // 1 message and gets a type 2 reply; byte 8 is the low byte of the message type, after
            // the eight-byte NTLMSSP signature. Anything else is taken as the type 3 answer.
            if (token == null)
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            else if (token[8] == 1)
            {
                // The type 2 message carries CHALLENGE and the target name CORP, the domain the
                // type 3 message is later expected to report.
                Type2Message type2 = new Type2Message(new Type1Message(token), CHALLENGE, "CORP");
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
            }
            else
            {
                // Records the answer and ends the exchange with 200 and the body "in". The return
                // skips the 401 that the first two legs share.
                received[0] = new Type3Message(token);
                HttpActionsTest.reply(exchange, 200, "in");
                return;
            }
            // Length -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try
        {
            // The Java literal CORP\\alice is the text CORP\alice. The assertions on the type 3
            // message expect the client to send CORP as domain and alice as user.
            ActionResult result = HttpActionsTest.run("HttpClientGet",
                "url=http://localhost:" + server.getAddress().getPort() + "/intranet", "username=CORP\\alice", "password=Pa55word");

            assertEquals(0, result.getReturnCode());
            assertEquals("in", result.map("document"));
        }
        finally
        {
            server.stop(0);
        }

        // Read only after the action has returned, by which time the handler has stored the type 3
        // message.
        Type3Message type3 = received[0];
        assertEquals("CORP", type3.getDomain());
        assertEquals("alice", type3.getUser());
        byte[] nt = type3.getNTResponse();
        // An NTLMv1 NT response is exactly 24 bytes, so a longer one marks NTLMv2.
        assertTrue("an NTLMv2 response is longer than 24 bytes", nt.length > 24);
        // An NTLMv2 NT response is a 16-byte HMAC-MD5 proof followed by the client blob, so the
        // blob starts at offset 16.
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        Mac mac = Mac.getInstance("HmacMD5");
        // The HMAC key is the NTLMv2 hash of domain, user and password, computed here by jcifs. A
        // match shows the client used the same credentials.
        mac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2("CORP", "alice", "Pa55word"), "HmacMD5"));
        mac.update(CHALLENGE);
        // The proof must equal HMAC-MD5 over the server challenge followed by the blob; it is
        // compared with the first 16 bytes of the response.
        assertArrayEquals(mac.doFinal(blob), Arrays.copyOf(nt, 16));
    }

    /**
     * Makes alias.p12 in the temporary folder with the running JDK's keytool. It holds a fresh
     * 2048-bit RSA key pair and a self-signed certificate for CN=name, valid two days, with store
     * and key password both changeit.
     */
    private File keystore(String alias, String name) throws Exception
    {
        File file = new File(tmp.getRoot(), alias + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // waitFor blocks until keytool exits, so a non-zero exit fails the test before the file is
        // used.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /**
     * Starts an HTTPS server on a free loopback port that presents the keystore's key and answers
     * every path with 200 and "secure". With needClientAuth, the handshake demands a client
     * certificate and the handler stores its subject in clientName[0]. clientName is touched only
     * in that case, so it may be null otherwise.
     */
    private HttpsServer httpsServer(File keystore, boolean needClientAuth, String[] clientName) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore))
        {
            // This password must match the changeit that keystore() sets for both store and key.
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        // Accepts any client chain, so the self-signed client certificate from keystore() passes
        // the handshake without being in a trust store.
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[] { anyClient }, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // configure runs for each connection. It takes the context's default parameters and sets
        // only whether a client certificate is demanded.
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(com.sun.net.httpserver.HttpsParameters params)
            {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> {
            // The first certificate of the peer chain is the client's own. getName gives the RFC
            // 2253 form, such as CN=flow-client.
            if (needClientAuth)
                clientName[0] = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
                    .getSubjectX500Principal().getName();
            HttpActionsTest.reply(exchange, 200, "secure");
        });
        server.start();
        return server;
    }

    @Test
    public void trustAllRootsReachesASelfSignedServer() throws Exception
    {
        // The server certificate is self-signed, so the request succeeds only if trustAllRoots
        // makes the client accept it. No clientName array is passed because client authentication
        // is off.
        HttpsServer server = httpsServer(keystore("server", "localhost"), false, null);
        try
        {
            ActionResult result = HttpActionsTest.run("HttpClientGet",
                "url=https://localhost:" + server.getAddress().getPort() + "/s", "trustAllRoots=true");

            // Using the exception as the message shows why the action failed when the code is not
            // 0.
            assertEquals(result.getException(), 0, result.getReturnCode());
            assertEquals("secure", result.map("document"));
            // Other HTTPS connections in the process keep their hostname check.
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aKeystoreInputPresentsTheClientCertificate() throws Exception
    {
        String[] clientName = new String[1];
        HttpsServer server = httpsServer(keystore("server", "localhost"), true, clientName);
        // A second keytool run; its CN is the name the server is expected to record.
        File client = keystore("client", "flow-client");
        try
        {
            ActionResult result = HttpActionsTest.run("HttpClientGet",
                "url=https://localhost:" + server.getAddress().getPort() + "/s", "trustAllRoots=true",
                "keystore=" + client.getPath(), "keystorePassword=changeit");

            assertEquals(result.getException(), 0, result.getReturnCode());
            assertEquals("CN=flow-client", clientName[0]);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void requestsGoThroughTheProxy() throws Exception
    {
        String[] seen = new String[1];
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // A proxy receives the absolute URL in the request line, so getRequestURI returns the
            // full target, which the last assertion checks.
            seen[0] = exchange.getRequestURI().toString();
            HttpActionsTest.reply(exchange, 200, "via proxy");
        });
        proxy.start();
        try
        {
            // The target host is under the reserved .test domain and is never contacted. The reply
            // can only come from the local server named by proxy and proxyPort.
            ActionResult result = HttpActionsTest.run("HttpClientGet", "url=http://flows.example.test/list", "proxy=localhost",
                "proxyPort=" + proxy.getAddress().getPort());

            assertEquals(0, result.getReturnCode());
            assertEquals("via proxy", result.map("document"));
            assertEquals("http://flows.example.test/list", seen[0]);
        }
        finally
        {
            proxy.stop(0);
        }
    }
}
