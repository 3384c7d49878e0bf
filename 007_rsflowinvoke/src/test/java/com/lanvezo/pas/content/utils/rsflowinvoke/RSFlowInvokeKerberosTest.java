/*
 * Checks the Negotiate path end to end with Kerby's in-process KDC. The test exports keytabs for a
 * client principal and for HTTP/localhost, then writes a JAAS file through which the client logs
 * in from its keytab. A loopback HttpServer answers 401 with Negotiate until an Authorization
 * header arrives, then accepts the token under the service's own JAAS login. The program runs with
 * -krb5 and -jaas, and the test expects the server to have seen the client principal and the reply
 * body to be printed.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Kerberos through SPNEGO: an in-process KDC, and a server that demands Negotiate and accepts
 * the token with the service's keytab.
 */
public class RSFlowInvokeKerberosTest
{
	@Test
	public void negotiateTokenIsAcceptedByTheService() throws Exception
	{
		File dir = Files.createTempDirectory("kdc").toFile();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		// UDP off and TCP on a free port, so the KDC binds only one known port.
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(RSFlowInvokeTest.freePort());
		// init must come before start; the test later passes dir/krb5.conf with -krb5.
		kdc.init();
		kdc.start();
		File clientKeytab = new File(dir, "client.keytab");
		File serviceKeytab = new File(dir, "http.keytab");
		kdc.createAndExportPrincipals(clientKeytab, "flowuser");
		// The principal must match HTTP@localhost, the name NegotiateScheme builds from the URL
		// host, so the URL uses localhost, not 127.0.0.1.
		kdc.createAndExportPrincipals(serviceKeytab, "HTTP/localhost");

		// The client's JAAS entry, given with -jaas, logs in from its keytab.
		File jaas = new File(dir, "client-jaas.conf");
		// The JDK's Kerberos GSS looks up this entry name for initiator credentials.
		Files.write(jaas.toPath(), ("com.sun.security.jgss.krb5.initiate {\n"
			+ "  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true"
			+ " doNotPrompt=true keyTab=\"" + clientKeytab.getAbsolutePath() + "\" principal=\"flowuser@EXAMPLE.COM\";\n};\n").getBytes());

		Subject service = serviceLogin(serviceKeytab);
		// A one-element array lets the handler lambda record the accepted name; it is read after
		// run returns.
		String[] accepted = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// A request without a Negotiate header gets a 401 challenge, which makes the client
			// answer with its token.
			if (auth == null || !auth.startsWith("Negotiate "))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			try
			{
				// Offset 10 skips "Negotiate " (nine letters and a blank).
				byte[] token = Base64.getDecoder().decode(auth.substring(10));
				// Accepting runs as the service subject, so JGSS finds the key that serviceLogin
				// stored with storeKey=true.
				accepted[0] = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
					GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
					context.acceptSecContext(token, 0, token.length);
					return context.getSrcName().toString();
				});
				byte[] body = ("hello " + accepted[0]).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			catch (Exception e)
			{
				// Any failure to accept gives a 403 and leaves accepted[0] null, so the first
				// assertion fails.
				exchange.sendResponseHeaders(403, -1);
			}
			exchange.close();
		});
		server.start();
		try
		{
			String printed = RSFlowInvokeTest.run("", "http://localhost:" + server.getAddress().getPort() + "/flow",
				"-krb5", new File(dir, "krb5.conf").getAbsolutePath(), "-jaas", jaas.getAbsolutePath());

			assertEquals("flowuser@EXAMPLE.COM", accepted[0]);
			assertTrue(printed, printed.contains("hello flowuser@EXAMPLE.COM"));
		}
		finally
		{
			// Both are stopped even when an assertion fails, which frees their ports.
			server.stop(0);
			kdc.stop();
		}
	}

	private static Subject serviceLogin(File keytab) throws Exception
	{
		Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("storeKey", "true");
		options.put("doNotPrompt", "true");
		// Acceptor only, so the login needs just the keytab key and no ticket-granting ticket.
		options.put("isInitiator", "false");
		options.put("keyTab", keytab.getAbsolutePath());
		options.put("principal", "HTTP/localhost@EXAMPLE.COM");
		// The entry list ignores the name, so "service" in the LoginContext is arbitrary.
		Configuration config = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		LoginContext login = new LoginContext("service", new Subject(), null, config);
		login.login();
		return login.getSubject();
	}
}
