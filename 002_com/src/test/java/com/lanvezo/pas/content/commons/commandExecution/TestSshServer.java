package com.lanvezo.pas.content.commons.commandExecution;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * An SSH server for the tests: user "tester" with password "secret" or the given key. Each exec
 * request runs with "sh -c" here, after the given prefix rewrite; it is recorded with its
 * environment, where a pty request leaves TERM.
 */
class TestSshServer
{
    final SshServer server = SshServer.setUpDefaultServer();
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    final List<Map<String, String>> environments = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    TestSshServer(int port, KeyPair allowedKey, String fromPrefix, String toPrefix) throws IOException
    {
        server.setHost("localhost");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
        server.setPublickeyAuthenticator((user, key, session) -> allowedKey != null && key.equals(allowedKey.getPublic()));
        server.setCommandFactory((channel, command) -> new ShellCommand(
            fromPrefix != null && command.startsWith(fromPrefix) ? toPrefix + command.substring(fromPrefix.length()) : command, command));
        server.start();
    }

    int port()
    {
        return server.getPort();
    }

    void stop() throws IOException
    {
        server.stop(true);
    }

    class ShellCommand implements Command
    {
        final String run;
        final String received;
        InputStream in;
        OutputStream out;
        OutputStream err;
        ExitCallback exit;
        Process process;

        ShellCommand(String run, String received)
        {
            this.run = run;
            this.received = received;
        }

        public void setInputStream(InputStream in)
        {
            this.in = in;
        }

        public void setOutputStream(OutputStream out)
        {
            this.out = out;
        }

        public void setErrorStream(OutputStream err)
        {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit)
        {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException
        {
            commands.add(received);
            Map<String, String> variables = new HashMap<String, String>(env.getEnv());
            environments.add(variables);
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", run);
            builder.environment().putAll(variables);
            process = builder.start();
            new Thread(() -> {
                try
                {
                    Thread errors = new Thread(() -> copy(process.getErrorStream(), err));
                    errors.start();
                    copy(process.getInputStream(), out);
                    errors.join();
                    exit.onExit(process.waitFor());
                }
                catch (InterruptedException e)
                {
                    exit.onExit(-1);
                }
            }).start();
        }

        void copy(InputStream from, OutputStream to)
        {
            try
            {
                from.transferTo(to);
                to.flush();
            }
            catch (IOException e)
            {
                // the client went away
            }
        }

        public void destroy(ChannelSession channel)
        {
            if (process != null)
                process.destroyForcibly();
        }
    }
}
