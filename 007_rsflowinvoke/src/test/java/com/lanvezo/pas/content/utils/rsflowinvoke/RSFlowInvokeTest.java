/*
 * Runs RSFlowInvoke.main in this process through run, with standard output captured and standard
 * input fed from a string. Each run targets throwaway loopback servers: CentralServer stubs,
 * recording servers that log method and Authorization and answer 503 until a chosen try, and
 * inline handlers. The tests cover preemptive Basic, POST bodies and content types, retry waits
 * and the retry cap, failover, the -cp/-ep password round trip, and usage output. Each helper adds
 * its server to servers, and @After stops them all after every test.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.CentralServer;

public class RSFlowInvokeTest
{
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	@After
	public void stop()
	{
		for (HttpServer server : servers)
			server.stop(0);
	}

	/** Runs the program as a user does and returns what it printed. */
	static String run(String input, String... args)
	{
		// The real streams are kept so the finally block restores them even if main throws.
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		// The input text answers any prompt, such as the password that -cp reads.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try
		{
			RSFlowInvoke.main(args);
		}
		finally
		{
			System.setOut(out);
			System.setIn(in);
		}
		return printed.toString();
	}

	private String central(String user, String password) throws Exception
	{
		// Port 0 lets the system choose a free port, read back from the bound address.
		HttpServer server = CentralServer.start(0, user, password);
		servers.add(server);
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** A server that records each request's headers and answers 503 until the given try. */
	private String recording(List<String> requests, int okFrom) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger count = new AtomicInteger();
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// Tries count from 1. With okFrom 3 the answers are 503, 503, 200; with okFrom 1 every
			// answer is 200.
			int status = count.incrementAndGet() >= okFrom ? 200 : 503;
			// The body "try N" lets a test see which answer the program printed.
			byte[] body = ("try " + count.get()).getBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Test
	public void getSendsBasicCredentialsOnTheFirstRequest() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		// With okFrom 1 no 401 is ever sent, so a header on the first request shows that
		// credentials go out unasked.
		String url = recording(requests, 1);

		String printed = run("", url + "/PAS/services/http/list", "-u", "ofadmin", "-p", "password");

		assertTrue(printed, printed.contains("try 1"));
		assertEquals(1, requests.size());
		// The value is the Basic header for -u ofadmin -p password, and only one GET was made.
		assertEquals("GET Basic b2ZhZG1pbjpwYXNzd29yZA==", requests.get(0));
	}

	@Test
	public void postsXmlDataAndFileAsTheUsageSays() throws Exception
	{
		String url = central(null, null) + "/PAS/services/http/run";
		File file = File.createTempFile("flow", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<a>\n<b/>\n</a>\n".getBytes());

		assertTrue(run("", url, "-postXML", "<x/>").contains("POST /PAS/services/http/run\n<x/>"));
		assertTrue(run("", url, "-postData", "a=1&b=2").contains("POST /PAS/services/http/run\na=1&b=2"));
		// The file's lines are expected back joined, without their line breaks.
		assertTrue(run("", url, "-postFile", file.getPath()).contains("POST /PAS/services/http/run\n<a><b/></a>"));
	}

	@Test
	public void postSendsTheContentTypeOfItsSwitch() throws Exception
	{
		List<String> types = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			types.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		servers.add(server);
		String url = "http://localhost:" + server.getAddress().getPort() + "/";

		run("", url, "-postXML", "<x/>");
		run("", url, "-postData", "a=1");

		// Each run makes one request, so the list holds the types in run order.
		assertEquals("text/xml", types.get(0));
		assertEquals("application/x-www-form-urlencoded", types.get(1));
	}

	@Test
	public void retriesUntilOkWaitingBetweenTries() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		// Traced: try 1 gets 503, a 1-second wait, try 2 gets 503, another wait, try 3 gets 200,
		// so 3 requests, 2 waits and at least 2000 ms.
		String url = recording(requests, 3);

		long start = System.currentTimeMillis();
		String printed = run("", url, "-rc", "5", "-rw", "1", "-verbose");

		assertEquals(3, requests.size());
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence.
		assertEquals(2, printed.split("Retry wait", -1).length - 1);
		assertTrue(printed, printed.contains("Try 3 of 5"));
		assertTrue(printed.contains("try 3"));
	}

	@Test
	public void retryCountIsCappedAndTheLastAnswerIsPrinted() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		String url = recording(requests, 100);

		// 31 is above the cap, so the program resets it to 30; okFrom 100 is never reached, and
		// the last body printed is "try 30".
		String printed = run("", url, "-rc", "31", "-rw", "0");

		assertTrue(printed.contains("Resetting retryCount to the maximum (30)"));
		assertEquals(30, requests.size());
		assertTrue(printed.contains("try 30"));
	}

	@Test
	public void failsOverToTheListedServersInTurn() throws Exception
	{
		// Once freePort closes its socket, nothing listens on these ports, so connections to them
		// are refused.
		int down1 = freePort(), down2 = freePort();
		List<String> requests = new ArrayList<String>();
		String live = recording(requests, 2);
		// The live port is the text after the URL's last colon.
		String livePort = live.substring(live.lastIndexOf(':') + 1);

		// The live server answers 503 and then 200; the assertions expect both tries to land
		// there, so refused servers do not use up either try of -rc 2.
		String printed = run("", "http://localhost:" + down1 + "/flow", "-v", "-rc", "2", "-rw", "0",
			"-fb", "localhost:" + down2 + ",localhost:" + livePort);

		assertTrue(printed, printed.contains("Url--> http://localhost:" + livePort + "/flow"));
		assertTrue(printed, printed.contains("Try 2 of 2"));
		assertFalse(printed, printed.contains("Try 3"));
		assertEquals(2, requests.size());
	}

	@Test
	public void encryptedPasswordFromCpAuthenticatesWithEp() throws Exception
	{
		String url = central("ofadmin", "s3cret word");

		String printed = run("s3cret word\n", "-cp");
		// 20 is the length of "Encrypted password*\n", so the substring starts at the encrypted
		// text.
		String encrypted = printed.substring(printed.indexOf("Encrypted password*\n") + 20).trim();

		assertFalse(encrypted.contains("s3cret"));
		assertTrue(run("", url + "/x", "-u", "ofadmin", "-ep", encrypted).contains("GET /x"));
		// The same stub rejects a wrong plain password, so the -ep success proves the decrypted
		// text matched.
		assertTrue(run("", url + "/x", "-u", "ofadmin", "-p", "wrong").contains("Unauthorized"));
	}

	@Test
	public void helpOrNoUrlPrintsUsageAndSendsNothing() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		String url = recording(requests, 1);

		assertTrue(run("", url, "-h").contains("java -jar JRSFlowInvoke.jar <url>"));
		assertTrue(run("", "-u", "someone").contains("--Invoke Flow--"));
		assertTrue(run("").contains("--Invoke Flow--"));
		// -h with a URL, switches without a URL, and no arguments all print usage, and the
		// recorder saw no request.
		assertEquals(0, requests.size());
	}

	static int freePort() throws Exception
	{
		// try-with-resources closes the socket so the port is free again, though another process
		// could take it before it is used.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
