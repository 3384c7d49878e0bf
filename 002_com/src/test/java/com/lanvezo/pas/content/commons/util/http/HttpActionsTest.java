/*
 * Runs the HTTP action classes against an in-process HttpServer on the loopback address. Every
 * request is recorded in arrival order in requests, and the reply depends only on the path: a page
 * of links, a 404, a redirect, a 500, cookies, an Allow header, or an echo of method, URI and
 * body. Each test starts its action through ActionRunner by class name with "key=value" inputs. It
 * then checks the ActionResult's return code and mapped outputs against what the server saw. JUnit
 * creates a new instance and server for each test, so request indices start from zero in every
 * test.
 */
package com.lanvezo.pas.content.commons.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.ActionRunner;
import stubs.MapSessionContext;

public class HttpActionsTest
{
    /** What a request brought: method, URI, headers and body. */
    static class Request
    {
        /**
         * Filled by record from one exchange.
         */
        String method;
        String uri;
        com.sun.net.httpserver.Headers headers;
        byte[] body;

        String body()
        {
            // The body is decoded as UTF-8; the put test reads the raw bytes instead because its
            // body is not all text.
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The handler runs on the server's thread while the test thread reads, so the list is
     * synchronized.
     */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    HttpServer server;
    String base;

    @Before
    public void start() throws IOException
    {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
        // the backlog of 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The real port is known only after binding, so base is built after start.
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        // For HttpServer, a length of -1 means no body while 0 would mean a chunked body, so empty
        // replies send -1 and skip the write.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            exchange.getResponseBody().write(bytes);
        // Closing ends the exchange; without it the client would wait for more of the response.
        exchange.close();
    }

    static Request record(HttpExchange exchange) throws IOException
    {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.uri = exchange.getRequestURI().toString();
        request.headers = exchange.getRequestHeaders();
        // The body is read fully before any reply, so POST and PUT bodies are recorded whole.
        request.body = exchange.getRequestBody().readAllBytes();
        return request;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Request request = record(exchange);
        requests.add(request);
        // Routing uses only the path, so a query such as "?q=a b" still reaches the default echo.
        String path = exchange.getRequestURI().getPath();
        switch (path)
        {
            case "/docs/page.html":
                // The page mixes absolute, relative, percent-encoded, repeated, mailto, fragment,
                // link-tag and off-site references so the extracted URL list can be checked for
                // which are kept.
                reply(exchange, 200, "<a href=\"/abs\">a</a> <a href=\"rel/x\">r</a> <a href=\"a%20b.html\">s</a>"
                    + " <a href=\"/abs\">again</a> <a href=\"mailto:x@y\">m</a> <a href=\"#top\">t</a>"
                    + " <link href=\"site.css\"> <a href=\"http://other.example/y\">o</a>");
                return;
            case "/missing":
                reply(exchange, 404, "no");
                return;
            case "/moved":
                // The Location is absolute and points at the links page, so a followed redirect
                // ends in a 200.
                exchange.getResponseHeaders().add("Location", base + "/docs/page.html");
                reply(exchange, 302, "");
                return;
            case "/broken":
                reply(exchange, 500, "oops");
                return;
            case "/login":
                // Two cookies are set, one with an empty value, to check that both are sent back
                // later.
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Max-Age=600; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "empty=; Max-Age=600; Path=/");
                reply(exchange, 200, "welcome");
                return;
            case "/options":
                exchange.getResponseHeaders().add("Allow", "GET, HEAD, OPTIONS");
                reply(exchange, 200, "");
                return;
            default:
                exchange.getResponseHeaders().add("X-Served-By", "test");
                // The echo is "METHOD URI" on one line followed by the body, and the extra header
                // gives HEAD something to list.
                reply(exchange, 200, request.method + " " + request.uri + "\n" + request.body());
        }
    }

    static ActionResult run(String action, String... inputs) throws Exception
    {
        // The action name is taken as a class in this package, and the session is null.
        return ActionRunner.run(HttpActionsTest.class.getPackage().getName() + "." + action, null, inputs);
    }

    @Test
    public void getSendsHeadersAndBasicCredentialsAndListsLinks() throws Exception
    {
        ActionResult result = run("HttpClientGet", "url=" + base + "/docs/page.html", "header_X-Trace=t1",
            "username=bob", "password=secret");

        assertEquals(0, result.getReturnCode());
        assertNull(result.getException());
        assertEquals("SUCCESS", result.map("resultText"));
        assertEquals(base + "/docs/page.html", result.map("URL"));
        assertTrue(((String) result.map("document")).contains("rel/x"));
        // Relative links are resolved against /docs/, %20 is kept, the repeated /abs appears once,
        // and the mailto, fragment and link-tag references are dropped, all joined with ";".
        assertEquals(base + "/abs;" + base + "/docs/rel/x;" + base + "/docs/a%20b.html;http://other.example/y",
            result.map("urls"));

        Request request = requests.get(0);
        assertEquals("t1", request.headers.getFirst("X-Trace"));
        // The Authorization header must carry the Basic value the test expects for the given
        // username and password.
        assertEquals("Basic Ym9iOnNlY3JldA==", request.headers.getFirst("Authorization"));
    }

    @Test
    public void getReturnCodesFollowTheStatus() throws Exception
    {
        ActionResult missing = run("HttpClientGet", "url=" + base + "/missing");
        // Status codes map to return codes: 404 gives -1 with PAGE_NOT_FOUND, an unfollowed 302
        // gives 2, a followed one gives 0, and 500 gives -4 with GENERAL_ERROR.
        assertEquals(-1, missing.getReturnCode());
        assertEquals("PAGE_NOT_FOUND", missing.map("resultText"));

        assertEquals(2, run("HttpClientGet", "url=" + base + "/moved").getReturnCode());
        assertEquals(0, run("HttpClientGet", "url=" + base + "/moved", "followRedirects=true").getReturnCode());
        assertEquals("GENERAL_ERROR", run("HttpClientGet", "url=" + base + "/broken").map("resultText"));
        assertEquals(-4, run("HttpClientGet", "url=" + base + "/broken").getReturnCode());

        int closed;
        // Opening and closing a socket leaves a port that is free at that moment, so the request
        // below is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        ActionResult refused = run("HttpClientGet", "url=http://localhost:" + closed + "/");
        assertEquals(-4, refused.getReturnCode());
        assertTrue(refused.getException().contains("Connection refused"));
        // On a failed connection the document is an empty string, not null.
        assertEquals("", refused.map("document"));
    }

    @Test
    public void encodedUrlKeepsItsQueryAndTrailingSlash() throws Exception
    {
        // With encodeURL the space becomes %20 in both the query and the path, and the trailing
        // slash survives; requests are indexed in call order.
        run("HttpClientGet", "url=" + base + "/?q=a b", "encodeURL=true");
        run("HttpClientGet", "url=" + base + "/dir one/", "encodeURL=true");

        assertEquals("/?q=a%20b", requests.get(0).uri);
        assertEquals("/dir%20one/", requests.get(1).uri);
    }

    @Test
    public void getToFileWritesTheBody() throws Exception
    {
        File file = new File(tmp.getRoot(), "out.txt");

        ActionResult result = run("HttpClientGetToFile", "url=" + base + "/file", "file=" + file.getPath());

        assertEquals(0, result.getReturnCode());
        // The file holds the echoed reply, and document ends with the file's absolute path.
        assertEquals("GET /file\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(((String) result.map("document")).endsWith(file.getAbsolutePath()));
    }

    @Test
    public void postSendsFormFields() throws Exception
    {
        ActionResult result = run("HttpClientPost", "url=" + base + "/form", "inputNameList=a,b", "inputValueList=1,x y",
            "delimiter=,");

        assertEquals(0, result.getReturnCode());
        // Names and values are paired by position, and form encoding turns the space in "x y" into
        // "+".
        assertEquals("a=1&b=x+y", requests.get(0).body());
        assertTrue(requests.get(0).headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

        // Two names with only one value give return code -4.
        assertEquals(-4, run("HttpClientPost", "url=" + base + "/form", "inputNameList=a,b", "inputValueList=1",
            "delimiter=,").getReturnCode());
    }

    @Test
    public void postRawSendsTheDocumentInItsCharset() throws Exception
    {
        // A content type with a quoted parameter must reach the server unchanged.
        String type = "text/xml; charset=UTF-8; action=\"urn:x\"";

        ActionResult result = run("HttpClientPostRaw", "url=" + base + "/raw", "postDocument=<a>é</a>", "contentType=" + type);

        assertEquals(0, result.getReturnCode());
        // "é" arrives intact only if the document is encoded in the charset named by the content
        // type, since the server decodes UTF-8.
        assertEquals("<a>é</a>", requests.get(0).body());
        assertEquals(type, requests.get(0).headers.getFirst("Content-Type"));
    }

    @Test
    public void putSendsTheFile() throws Exception
    {
        File file = tmp.newFile("upload.bin");
        // Non-text bytes ensure the body is compared as bytes rather than as text.
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 'x' });

        assertEquals(0, run("HttpClientPut", "url=" + base + "/up", "file=" + file.getPath()).getReturnCode());

        assertEquals("PUT", requests.get(0).method);
        assertEquals(4, requests.get(0).body.length);
        assertEquals('x', requests.get(0).body[3]);
        // On Linux each entry of /proc/self/fd links to a file this process holds open; resolving
        // canonical paths checks that the action closed the uploaded file.
        for (File open : new File("/proc/self/fd").listFiles())
            assertFalse("the file is still open", open.getCanonicalPath().equals(file.getCanonicalPath()));
    }

    @Test
    public void deleteSendsItsMethod() throws Exception
    {
        ActionResult result = run("HttpClientDelete", "url=" + base + "/item/7");

        assertEquals(0, result.getReturnCode());
        // The echo contains no links, so urls is an empty string.
        assertEquals("DELETE /item/7\n", result.map("document"));
        assertEquals("", result.map("urls"));
    }

    @Test
    public void traceSendsItsMethod() throws Exception
    {
        ActionResult result = run("HttpClientTrace", "url=" + base + "/t");

        assertEquals(0, result.getReturnCode());
        assertEquals("TRACE", requests.get(0).method);
    }

    @Test
    public void headListsTheResponseHeaders() throws Exception
    {
        ActionResult result = run("HttpClientHead", "url=" + base + "/h");

        assertEquals(0, result.getReturnCode());
        assertEquals("HEAD", requests.get(0).method);
        // The expected name "X-served-by" reflects the server's header name normalization, not the
        // casing used when the header was added.
        assertTrue((String) result.map("header"), ((String) result.map("header")).contains("X-served-by: test\n"));
    }

    @Test
    public void optionsGivesTheAllowedMethods() throws Exception
    {
        ActionResult result = run("HttpClientOptions", "url=" + base + "/options");

        assertEquals("OPTIONS", requests.get(0).method);
        // The Allow value "GET, HEAD, OPTIONS" is expected back with the spaces removed.
        assertEquals("GET,HEAD,OPTIONS", result.map("allowedMethods"));
    }

    @Test
    public void multipartPostSendsFieldsAndFiles() throws Exception
    {
        File one = tmp.newFile("one.txt");
        Files.write(one.toPath(), "first file".getBytes());

        ActionResult result = run("HttpClientMultipartPost", "url=" + base + "/multi", "delimiter=,", "nameList=a,b",
            "valueList=1,2", "fileNameList=doc", "fileValueList=" + one.getPath());

        assertEquals(0, result.getReturnCode());
        String body = requests.get(0).body();
        assertTrue(requests.get(0).headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        // Each text part is expected with a US-ASCII plain-text content type, 8bit transfer
        // encoding and CRLF line ends.
        assertTrue(body.contains("name=\"a\"\r\nContent-Type: text/plain; charset=US-ASCII\r\nContent-Transfer-Encoding: 8bit\r\n\r\n1\r\n"));
        // The part name comes from fileNameList, while the filename is the uploaded file's own
        // name.
        assertTrue(body.contains("name=\"doc\"; filename=\"one.txt\""));
        assertTrue(body.contains("first file"));
    }

    @Test
    public void cookiesOfOneActionGoWithTheNext() throws Exception
    {
        // Both runs share one session context, which is how cookies from the first reach the
        // second, recorded as request 1.
        MapSessionContext session = new MapSessionContext();
        String get = HttpClientGet.class.getName();

        assertEquals(0, ActionRunner.run(get, session, "url=" + base + "/login").getReturnCode());
        ActionResult next = ActionRunner.run(get, session, "url=" + base + "/account");

        assertEquals(0, next.getReturnCode());
        String cookies = requests.get(1).headers.getFirst("Cookie");
        assertTrue(cookies, cookies.contains("sid=abc123"));
        // The cookie with an empty value is sent back as well.
        assertTrue(cookies, cookies.contains("empty="));

        // A client made with cookies sends them from its first request.
        BaseClient client = new BaseClient(new Cookie[] { new Cookie("localhost", "pre", "set", "/", null, false) });
        // The cookie's domain is localhost, matching the host in base, so it goes with this first
        // request.
        client.execute(new GetMethod(base + "/pre"), new URL(base + "/pre"), "", "", -1);
        assertEquals("pre=set", requests.get(2).headers.getFirst("Cookie"));
    }

    @Test
    public void mainsTakeTheirUrlFromTheFirstArgument() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the mains' printing can be checked, and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try
        {
            HttpClientGet.main(new String[] { base + "/m/get" });
            HttpClientDelete.main(new String[] { base + "/m/delete" });
            HttpClientTrace.main(new String[] { base + "/m/trace" });
            HttpClientHead.main(new String[] { base + "/m/head" });
            HttpClientOptions.main(new String[] { base + "/m/options" });
            HttpClientPut.main(new String[] { base + "/m/put" });
            HttpClientMultipartPost.main(new String[] { base + "/m/multi" });
        }
        finally
        {
            System.setOut(out);
        }

        List<String> seen = new ArrayList<String>();
        for (Request request : requests)
            seen.add(request.method + " " + request.uri);
        // The put and multipart mains reach no request here, so only five requests are recorded,
        // in call order.
        assertEquals(List.of("GET /m/get", "DELETE /m/delete", "TRACE /m/trace", "HEAD /m/head", "OPTIONS /m/options"), seen);
        // The first main's output begins with the lines "0" and "null", and later prints the URL
        // followed by the document prefixed with "document---".
        assertTrue(printed.toString(), printed.toString().startsWith("0\nnull\n"));
        assertTrue(printed.toString().contains("\n" + base + "/m/get\ndocument---GET /m/get\n"));
    }
}
