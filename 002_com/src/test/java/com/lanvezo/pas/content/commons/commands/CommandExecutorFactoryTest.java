package com.lanvezo.pas.content.commons.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanvezo.pas.content.commons.commandExecution.CommandExecutorFactory;
import com.lanvezo.pas.content.commons.commandExecution.ICommandExecutor;
import com.lanvezo.pas.content.commons.commands.ping.LinuxPingCommand;

public class CommandExecutorFactoryTest
{
    @Test
    public void everyTypeBuildsItsExecutor() throws Exception
    {
        for (ICommandExecutor.Type type : ICommandExecutor.Type.values())
            assertEquals(type, CommandExecutorFactory.getExecutor(type.name().toLowerCase()).getType());
    }

    @Test
    public void anUnknownProtocolIsRefused() throws Exception
    {
        try
        {
            CommandExecutorFactory.getExecutor("gopher");
            assertTrue("expected a refusal", false);
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals("Protocol gopher not supported!", expected.getMessage());
        }
    }

    @Test
    public void aLocalCommandRefusesRemoteCredentials() throws Exception
    {
        SimpleCommand ping = new LinuxPingCommand();
        ping.setExecutorType("local");
        try
        {
            ping.setRemoteCredentials("host", "user", "password");
            assertTrue("expected a refusal", false);
        }
        catch (UnsupportedOperationException expected)
        {
            assertTrue(expected.getMessage().startsWith("Remote Credentials cannot be set for a 'LOCAL'"));
        }
    }
}
