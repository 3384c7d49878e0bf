package com.bravetec.dharma.commons.security.ssh;

import java.util.Map;

import com.jcraft.jsch.Session;

/**
 * Stand-in for the maker's other library: one SSH operation. The subclass describes it as a map
 * (keys Command, Args, Env, Pty, Timeout, Host, User, Password, PKFile, KrbTickets, Characterset);
 * exec() opens the session with the creator, runs it with the processor, and closes the session.
 * The SSH work is handed on to jsch.
 */
public abstract class SSHOperation<S extends DefaultSSHSessionCreator, P extends SSHExecChannelProcessor>
{
    private final S sessionCreator;
    private final P channelProcessor;

    public SSHOperation(S sessionCreator, P channelProcessor)
    {
        this.sessionCreator = sessionCreator;
        this.channelProcessor = channelProcessor;
    }

    @SuppressWarnings("rawtypes")
    protected abstract Map bindOperation();

    public SSHOperationResult exec() throws Exception
    {
        Map<?, ?> operation = bindOperation();
        Session session = sessionCreator.createSession(operation);
        try
        {
            return channelProcessor.process(session, operation);
        }
        finally
        {
            session.disconnect();
        }
    }
}
