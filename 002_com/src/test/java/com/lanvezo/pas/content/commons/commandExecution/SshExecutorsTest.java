package com.lanvezo.pas.content.commons.commandExecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SshExecutorsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TestSshServer server;

    @After
    public void stop() throws Exception
    {
        if (server != null)
            server.stop();
    }

    @Test
    public void sshRunsTheCommandWithPasswordEnvironmentAndPty() throws Exception
    {
        server = new TestSshServer(0, null, null, null);
        ICommandExecutor ssh = CommandExecutorFactory.getExecutor("ssh");
        ssh.setRemoteCredentials(new Address("localhost:" + server.port()), "tester", "secret", null);
        ssh.setArgument(ICommandExecutor.Argument.ENVIRONMENT, "GREETING=\"hello, world\",WHO=me");
        ssh.setArgument(ICommandExecutor.Argument.PTY, true);

        ICommandResult result = ssh.execute("echo \"$GREETING $WHO\"; echo oops >&2; exit", "4");

        assertEquals("hello, world me", result.getStandardOutput(true).trim());
        assertEquals("oops", result.getStandardError(true).trim());
        assertEquals(4, result.getReturnCode(true));
        assertEquals("echo \"$GREETING $WHO\"; echo oops >&2; exit 4", server.commands.get(0));
        assertEquals("hello, world", server.environments.get(0).get("GREETING"));
        assertEquals("vt100", server.environments.get(0).get("TERM"));
    }

    @Test
    public void sshLogsInWithAPrivateKeyFile() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        File keyFile = new File(tmp.getRoot(), "id_rsa");
        Files.write(keyFile.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n").getBytes());
        server = new TestSshServer(0, key, null, null);

        ICommandExecutor ssh = CommandExecutorFactory.getExecutor("ssh");
        ssh.setRemoteCredentials(new Address("localhost", String.valueOf(server.port())), "tester", null, keyFile.getPath());
        ICommandResult result = ssh.execute("echo", "by key");

        assertEquals("by key", result.getStandardOutput(true).trim());
        assertEquals(0, result.getReturnCode(true));
    }

    @Test
    public void aCommandPastTheTimeoutIsReported() throws Exception
    {
        server = new TestSshServer(0, null, null, null);
        ICommandExecutor ssh = CommandExecutorFactory.getExecutor("ssh");
        ssh.setRemoteCredentials(new Address("localhost:" + server.port()), "tester", "secret", null);
        ssh.setArgument(ICommandExecutor.Argument.TIMEOUT, 1000);

        ICommandResult result = ssh.execute("sleep", "10");

        assertEquals("Operation Timed Out.", result.getStandardError(true));
    }

    @Test
    public void globalShellConnectsToPort2222ByDefault() throws Exception
    {
        server = new TestSshServer(2222, null, null, null);
        ICommandExecutor gsh = CommandExecutorFactory.getExecutor("globalshell");
        gsh.setRemoteCredentials(new Address("localhost"), "tester", "secret", null);

        assertEquals("gsh", gsh.execute("echo", "gsh").getStandardOutput(true).trim());
        assertEquals("GlobalShell", gsh.getProtocolName());
    }

    @Test
    public void roshRunsTheCommandThroughRosh() throws Exception
    {
        String rosh = new File("../stubs/rosh").getCanonicalPath();
        server = new TestSshServer(0, null, "/opsw/bin/rosh ", rosh + " ");
        ICommandExecutor executor = CommandExecutorFactory.getExecutor("rosh");
        executor.setRemoteCredentials(new Address("localhost:" + server.port()), "tester", "secret", null);
        executor.setArgument(ICommandExecutor.Argument.SAS_HOST, "managed01");
        executor.setArgument(ICommandExecutor.Argument.SAS_USERNAME, "o'neil");

        ICommandResult result = executor.execute("echo", "through rosh");

        assertEquals("/opsw/bin/rosh -n 'managed01' -l 'o'\\''neil' echo through rosh", server.commands.get(0));
        assertEquals("through rosh", result.getStandardOutput(true).trim());
    }
}
