package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the flow server ("Central") that RSFlowInvoke calls: it runs no flows, it answers
 * every GET and POST on any path with 200 and a short text naming the method, the path with its
 * query, and the body it received. Started with a user and password, it answers 401 to a request
 * without those Basic credentials.
 *
 * java -cp stubs/target/classes stubs.CentralServer port [user password]
 */
public class CentralServer
{
	public static HttpServer start(int port, String user, String password)
		throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String expected = user == null ? null
			: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		server.createContext("/", exchange -> {
			if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Central\"");
				reply(exchange, 401, "Unauthorized");
				return;
			}
			String body = read(exchange.getRequestBody());
			reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
		});
		server.start();
		return server;
	}

	static String read(InputStream in)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange exchange, int status, String text)
		throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args)
		throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("Central stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
