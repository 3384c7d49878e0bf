package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bravetec.dharma.commons.util.AbstractChildProcess.ExecResult;

/**
 * Stand-in for the NAS telnet proxy, which commands the devices behind it. It speaks what
 * NASConnectTelnetCommandExecutor sends and waits for, and runs every device command on this
 * machine: "NAS Login:" and "Password:" prompts, then the prompt ">"; "connect <device>" then
 * commands at the "<device>#" prompt ("% Unknown command" when the shell finds none); and
 * "add command script", "run command script" (200 OK, Results:, COMMAND COMPLETED) and
 * "del script" at the ">" prompt. Every line is echoed, as a telnet server does.
 *
 * java -cp stubs/target/classes stubs.NasProxyServer port [user password]
 */
public class NasProxyServer
{
    private static final Pattern NAME = Pattern.compile("-name \"([^\"]*)\"");
    private static final Pattern SCRIPT = Pattern.compile("-script \"(.*)\"");

    private final String user;
    private final String password;
    private final Map<String, String> scripts = new HashMap<String, String>();

    public NasProxyServer(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    /** Listens on the loopback port (0: any free one) and answers each connection on a thread. */
    public ServerSocket start(int port) throws IOException
    {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String given;
            do
            {
                send(out, "NAS Login: ");
                given = readLine(in, StandardCharsets.UTF_8);
                send(out, "Password: ");
                String secret = readLine(in, StandardCharsets.UTF_8);
                if (user == null || (user.equals(given) && password.equals(secret)))
                    break;
                send(out, "Login incorrect\r\n");
            }
            while (true);
            send(out, "> ");

            String device = null;
            for (String line = readLine(in, StandardCharsets.UTF_8); line != null; line = readLine(in, StandardCharsets.UTF_8))
            {
                send(out, line + "\r\n");
                if (device != null)
                {
                    ExecResult run = LocalActionRegistry.shell(line, null, 60000);
                    send(out, (run.getExitCode() == 127 ? "% Unknown command: " + line + "\r\n"
                        : crlf(run.getStdout() + run.getStderr())) + device + "# ");
                }
                else if (line.startsWith("connect "))
                {
                    device = line.substring(8).trim();
                    send(out, "Connected to " + device + "\r\n" + device + "#\r\n> ");
                }
                else
                    send(out, script(line) + "\r\n> ");
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
    }

    private String script(String line) throws IOException
    {
        Matcher name = NAME.matcher(line);
        if (!name.find())
            return "Unknown command";
        if (line.startsWith("add command script "))
        {
            if (scripts.containsKey(name.group(1)))
                return "Error: Custom script " + name.group(1) + " already exists";
            Matcher script = SCRIPT.matcher(line);
            if (!script.find())
                return "Error: -script is required";
            scripts.put(name.group(1), script.group(1));
            return "200 OK";
        }
        if (line.startsWith("run command script "))
        {
            String command = scripts.get(name.group(1));
            if (command == null)
                return "Error: no script " + name.group(1);
            ExecResult run = LocalActionRegistry.shell(command, null, 60000);
            return "200 OK\r\nResults:\r\n" + crlf(run.getStdout() + run.getStderr()) + "COMMAND COMPLETED";
        }
        if (line.startsWith("del script "))
            return scripts.remove(name.group(1)) == null ? "Error: no script " + name.group(1) : "200 OK";
        return "Unknown command";
    }

    private static String crlf(String text)
    {
        return text.replace("\r\n", "\n").replace("\n", "\r\n");
    }

    private static void send(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads one line in the charset, leaving out telnet's option negotiation (IAC sequences) and
     * the line end; null at the end of the stream.
     */
    public static String readLine(InputStream in, Charset charset) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read())
        {
            if (b == 255)
            {
                int command = in.read();
                if (command == 250)
                    while (in.read() != 240)
                        ;
                else if (command >= 251)
                    in.read();
            }
            else if (b == '\n')
                return line.toString(charset);
            else if (b != '\r' && b != 0)
                line.write(b);
        }
        return line.size() > 0 ? line.toString(charset) : null;
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        NasProxyServer nas = new NasProxyServer(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        ServerSocket server = nas.start(Integer.parseInt(args[0]));
        System.out.println("NAS proxy stand-in listening on localhost:" + server.getLocalPort());
        while (true)
            Thread.sleep(Long.MAX_VALUE);
    }
}
