package com.lanvezo.pas.content.commons.commandExecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.net.telnet.TelnetClient;
import org.junit.Test;

import com.lanvezo.pas.content.commons.protocol.telnet.TelnetUtil;

import stubs.LocalActionRegistry;
import stubs.NasProxyServer;

public class RemoteExecutorsTest
{
    static ICommandExecutor executor(String protocol, String host, String user, String password) throws Exception
    {
        ICommandExecutor executor = CommandExecutorFactory.getExecutor(protocol);
        executor.setRemoteCredentials(new Address(host), user, password, null);
        executor.setArgument(ICommandExecutor.Argument.TIMEOUT, 20000);
        return executor;
    }

    @Test
    public void telnetLogsInWithTheDefaultPromptsAndRunsTheCommand() throws Exception
    {
        TestLineServer server = new TestLineServer.Telnet("login: ", "Password: ", StandardCharsets.UTF_8);
        ICommandResult result = executor("telnet", "localhost:" + server.port(), "tester", "secret").execute("echo", "hi there");

        assertEquals("hi there", result.getStandardOutput(true));
        assertEquals(List.of("tester", "secret", "echo hi there"), server.received);
        server.close();

        // A command that does not give the prompt back in time fails.
        server = new TestLineServer.Telnet("login: ", "Password: ", StandardCharsets.UTF_8);
        ICommandExecutor slow = executor("telnet", "localhost:" + server.port(), "tester", "secret");
        slow.setArgument(ICommandExecutor.Argument.TIMEOUT, 1500);
        assertEquals(-1, slow.execute("sleep 3; echo", "late").getReturnCode(true));
        server.close();

        // The stream for the default terminal type takes a login.
        server = new TestLineServer.Telnet("login: ", "Password: ", StandardCharsets.UTF_8);
        TelnetClient client = TelnetUtil.connect("localhost:" + server.port(), 5000, "ASCII");
        TelnetUtil.authenticate(client, new TelnetUtil().getInputStream(client, "ASCII"), 5000, "tester", "secret", "", "", true, "ASCII");
        assertEquals(List.of("tester", "secret"), server.received);
        TelnetUtil.send(client, "true\n");
        client.disconnect();
        server.close();
    }

    @Test
    public void telnetTakesGivenPromptsAndDecodesTheCharacterSet() throws Exception
    {
        TestLineServer server = new TestLineServer.Telnet("Account: ", "Secret: ", StandardCharsets.ISO_8859_1);
        ICommandExecutor telnet = executor("telnet", "localhost:" + server.port(), "tester", "secret");
        telnet.setArgument(ICommandExecutor.Argument.USERNAME_PROMPT, "Account:");
        telnet.setArgument(ICommandExecutor.Argument.PASSWORD_PROMPT, "Secret:");
        telnet.setArgument(ICommandExecutor.Argument.CHARACTERSET, "ISO-8859-1");

        assertEquals("café", telnet.execute("echo", "café").getStandardOutput(true));
        server.close();
    }

    @Test
    public void nasRunsTheCommandOnTheDeviceOrThroughAScript() throws Exception
    {
        ServerSocket nas = new NasProxyServer("admin", "pw").start(0);
        try
        {
            ICommandExecutor device = executor("nasconnecttelnet", "localhost:" + nas.getLocalPort(), "admin", "pw");
            device.setArgument(ICommandExecutor.Argument.NAS_DEVICE, "switch1");
            ICommandResult onDevice = device.execute("echo", "from the device");
            assertEquals("from the device", onDevice.getStandardOutput(true));
            assertEquals(0, onDevice.getReturnCode(true));

            ICommandExecutor slow = executor("nasconnecttelnet", "localhost:" + nas.getLocalPort(), "admin", "pw");
            slow.setArgument(ICommandExecutor.Argument.NAS_DEVICE, "switch1");
            slow.setArgument(ICommandExecutor.Argument.TIMEOUT, 1500);
            assertEquals(-1, slow.execute("sleep 3; echo", "late").getReturnCode(true));

            ICommandResult unknown = device.execute("no-such-command-here", "");
            assertEquals(-1, unknown.getReturnCode(true));
            assertTrue(unknown.getExceptionOutput(true).contains("Unknown command"));

            ICommandExecutor script = executor("nasconnecttelnet", "localhost:" + nas.getLocalPort(), "admin", "pw");
            script.setArgument(ICommandExecutor.Argument.NAS_DEVICE, "switch1");
            script.setArgument(ICommandExecutor.Argument.NAS_DEVICE_CONSOLE_MODE, "enable");
            ICommandResult scripted = script.execute("echo", "scripted");
            assertEquals("scripted", scripted.getStandardOutput(true));
            assertEquals(0, scripted.getReturnCode(true));
        }
        finally
        {
            nas.close();
        }
    }

    @Test
    public void rshRunsTheCommandAsTheRemoteUser() throws Exception
    {
        TestLineServer.RCommand server = new TestLineServer.RCommand(0, false);
        ICommandExecutor rsh = executor("rsh", "localhost:" + server.port(), "remoteuser", "localuser");

        ICommandResult result = rsh.execute("echo", "rsh out");

        assertEquals("rsh out\n", result.getStandardOutput(true));
        assertEquals(0, result.getReturnCode(true));
        assertEquals("localuser|remoteuser|echo rsh out", server.received.get(0));
        server.close();

        server = new TestLineServer.RCommand(0, false);
        ICommandResult failed = executor("rsh", "localhost:" + server.port(), "remoteuser", "localuser").execute("echo bad >&2", "");
        assertEquals("bad\n", failed.getStandardError(true));
        assertEquals(-1, failed.getReturnCode(true));
        server.close();
    }

    @Test
    public void rexecLogsInWithAndWithoutAPort() throws Exception
    {
        TestLineServer.RCommand server = new TestLineServer.RCommand(0, true);
        ICommandResult result = executor("rexec", "localhost:" + server.port(), "tester", "secret").execute("echo", "rexec out");
        assertEquals("rexec out\n", result.getStandardOutput(true));
        assertEquals("tester|secret|echo rexec out", server.received.get(0));
        server.close();

        server = new TestLineServer.RCommand(512, true);
        assertEquals("default port\n", executor("rexec", "localhost", "tester", "secret").execute("echo", "default port").getStandardOutput(true));
        server.close();

        server = new TestLineServer.RCommand(0, true);
        try
        {
            executor("rexec", "localhost:" + server.port(), "tester", "wrong").execute("echo", "x");
            assertTrue("expected a refusal", false);
        }
        catch (java.io.IOException expected)
        {
            assertTrue(expected.getMessage().contains("Login incorrect"));
        }
        server.close();
    }

    @Test
    public void wmiRunsThroughTheRegistryWithStartDirAndArguments() throws Exception
    {
        ICommandExecutor wmi = CommandExecutorFactory.getExecutor("wmi");
        wmi.setActionRegistry(new LocalActionRegistry());
        wmi.setRemoteCredentials(new Address("winhost"), "admin", "pw", null);
        wmi.setArgument(ICommandExecutor.Argument.START_DIR, "/tmp");

        ICommandResult result = wmi.execute("pwd; echo", "args");

        assertEquals("/tmp\nargs\n", result.getStandardOutput(true));
        assertEquals(0, result.getReturnCode(true));
        try
        {
            wmi.setRemoteCredentials(new Address("winhost:135"), "admin", "pw", null);
            assertTrue("expected a refusal", false);
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }

    @Test
    public void hpomSucceedsOnlyWhenTheCommandDoes() throws Exception
    {
        ICommandExecutor hpom = CommandExecutorFactory.getExecutor("hpom");
        hpom.setActionRegistry(new LocalActionRegistry());
        hpom.setRemoteCredentials(new Address("omserver:443"), "admin", "pw", null);
        hpom.setArgument(ICommandExecutor.Argument.HPOM_NODE, "node1.example.com");

        ICommandResult passed = hpom.execute("echo", "ok");
        assertEquals("ok\n", passed.getStandardOutput(true));
        assertEquals(0, passed.getReturnCode(true));
        assertEquals(-1, hpom.execute("exit", "3").getReturnCode(true));
    }
}
