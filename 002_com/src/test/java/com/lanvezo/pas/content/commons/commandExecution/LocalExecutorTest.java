package com.lanvezo.pas.content.commons.commandExecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalExecutorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheCommandHere() throws Exception
    {
        ICommandResult result = CommandExecutorFactory.getExecutor("local").execute("echo", "hi");

        assertEquals("hi", result.getStandardOutput(true).trim());
        assertEquals(0, result.getReturnCode(true));
    }

    @Test
    public void environmentAndStartDirectoryReachTheCommand() throws Exception
    {
        File dir = tmp.newFolder("work");
        ICommandExecutor local = CommandExecutorFactory.getExecutor("local");
        local.setArgument(ICommandExecutor.Argument.ENVIRONMENT, "A=\"x, y\",B=z");
        local.setArgument(ICommandExecutor.Argument.START_DIR, dir.getPath());

        ICommandResult result = local.execute("echo \"$A|$B|$(pwd)\"; exit 3", "");

        assertEquals("x, y|z|" + dir.getCanonicalPath(), result.getStandardOutput(true).trim());
        assertEquals(3, result.getReturnCode(true));
    }

    @Test
    public void aLongCommandIsStoppedAtTheTimeout() throws Exception
    {
        ICommandExecutor local = CommandExecutorFactory.getExecutor("local");
        local.setArgument(ICommandExecutor.Argument.TIMEOUT, 500);

        long start = System.currentTimeMillis();
        ICommandResult result = local.execute("sleep", "20");

        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(result.getStandardError(true).startsWith("Timeout occured while executing command."));
    }

    @Test
    public void localRefusesRemoteSettings() throws Exception
    {
        ICommandExecutor local = CommandExecutorFactory.getExecutor("local");
        try
        {
            local.setRemoteCredentials(new Address("otherhost"), null, null, null);
            assertTrue("expected a refusal", false);
        }
        catch (UnsupportedOperationException expected)
        {
        }
        try
        {
            local.setArgument(ICommandExecutor.Argument.PTY, true);
            assertTrue("expected a refusal", false);
        }
        catch (UnsupportedOperationException expected)
        {
            assertEquals("local does not allow PTY to be set", expected.getMessage());
        }
    }
}
