package com.lanvezo.pas.content.commons.commands;

import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.commandExecution.Address;
import com.lanvezo.pas.content.commons.commandExecution.ICommandExecutor;
import com.lanvezo.pas.content.commons.commandExecution.ICommandResult;
import com.lanvezo.pas.content.commons.commandExecution.SimpleCommandResult;

/**
 * An executor that answers with output recorded on another system, and keeps the command line it
 * was asked to run.
 */
class RecordedExecutor implements ICommandExecutor
{
    /**
     * Built once in the constructor; every execute call returns this same object.
     */
    final SimpleCommandResult answer;
    /**
     * Null until execute is first called, then overwritten by each call, so it holds only the most
     * recent command line.
     */
    String command;

    RecordedExecutor(String stdout, String stderr, int code)
    {
        answer = new SimpleCommandResult(stdout, stderr, code);
    }

    /** Runs the command through this executor and returns what it parsed. */
    static java.util.Map<String, String> run(SimpleCommand command, RecordedExecutor executor, java.util.Map<String, String> args)
        throws Exception
    {
        // The executor has to be set before execute, otherwise the command would run through
        // whatever executor it already had.
        command.commandExecutor = executor;
        command.execute(args);
        return command.parseOutput();
    }

    public ICommandResult execute(String command, String arguments)
    {
        // Runs of whitespace, including newlines and tabs, collapse to one space and the ends are
        // trimmed, so "ls \n  -l " is kept as "ls -l" and tests can compare a single-line string;
        // the arguments parameter is not recorded.
        this.command = command.replaceAll("\\s+", " ").trim();
        return answer;
    }

    public void setArgument(Argument name, Object value)
    {
    }

    public String getProtocolName()
    {
        return "recorded";
    }

    public Type getType()
    {
        return Type.SSH;
    }

    public void setRemoteCredentials(Address address, String user, String password, String privateKeyFile)
    {
    }

    public void setActionRegistry(IActionRegistry registry)
    {
    }
}
