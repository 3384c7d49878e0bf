package com.lanvezo.pas.content.commons.commandExecution;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bravetec.dharma.commons.util.AbstractChildProcess.ExecResult;

import stubs.LocalActionRegistry;
import stubs.NasProxyServer;

/**
 * Small servers for the tests, each answering one protocol on a loopback port and running the
 * command it is given here: a telnet login, and the rsh/rexec handshake.
 */
abstract class TestLineServer
{
    final ServerSocket server;
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    TestLineServer(int port) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept())
            {
                serve(socket, socket.getInputStream(), socket.getOutputStream());
            }
            catch (IOException e)
            {
                // done
            }
        }).start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    void close() throws IOException
    {
        server.close();
    }

    abstract void serve(Socket socket, InputStream in, OutputStream out) throws IOException;

    static ExecResult run(String command) throws IOException
    {
        return LocalActionRegistry.shell(command, null, 30000);
    }

    /** Login prompts, then "$ " prompts; the output goes out in the given charset. */
    static class Telnet extends TestLineServer
    {
        final String userPrompt;
        final String passwordPrompt;
        final Charset charset;

        Telnet(String userPrompt, String passwordPrompt, Charset charset) throws IOException
        {
            super(0);
            this.userPrompt = userPrompt;
            this.passwordPrompt = passwordPrompt;
            this.charset = charset;
        }

        void serve(Socket socket, InputStream in, OutputStream out) throws IOException
        {
            out.write(userPrompt.getBytes(charset));
            received.add(NasProxyServer.readLine(in, charset));
            out.write(passwordPrompt.getBytes(charset));
            received.add(NasProxyServer.readLine(in, charset));
            out.write("Last login: today\r\n$ ".getBytes(charset));
            String command = NasProxyServer.readLine(in, charset);
            received.add(command);
            ExecResult result = run(command);
            out.write((command + "\r\n" + result.getStdout() + "$ ").getBytes(charset));
            NasProxyServer.readLine(in, charset);
        }
    }

    /** rsh (local user, remote user) or rexec (user, password "secret"): "port\0a\0b\0command\0". */
    static class RCommand extends TestLineServer
    {
        final boolean rexec;

        RCommand(int port, boolean rexec) throws IOException
        {
            super(port);
            this.rexec = rexec;
        }

        void serve(Socket socket, InputStream in, OutputStream out) throws IOException
        {
            // The client waits for the error stream's connection before it sends the rest.
            try (Socket err = new Socket(socket.getInetAddress(), Integer.parseInt(field(in))))
            {
                String first = field(in);
                String second = field(in);
                String command = field(in);
                received.add(first + "|" + second + "|" + command);
                if (rexec && !second.equals("secret"))
                {
                    out.write("\1Login incorrect.\n".getBytes());
                    return;
                }
                out.write(0);
                ExecResult result = run(command);
                out.write(result.getStdout().getBytes());
                err.getOutputStream().write(result.getStderr().getBytes());
            }
        }

        static String field(InputStream in) throws IOException
        {
            StringBuilder field = new StringBuilder();
            for (int b = in.read(); b > 0; b = in.read())
                field.append((char) b);
            return field.toString();
        }
    }
}
