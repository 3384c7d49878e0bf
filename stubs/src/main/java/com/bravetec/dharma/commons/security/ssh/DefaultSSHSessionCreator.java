package com.bravetec.dharma.commons.security.ssh;

import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Stand-in for the maker's other library: opens the SSH session an operation map describes (Host
 * as host or host:port, port 22 by default; User; Password; PKFile; KrbTickets; Timeout in ms).
 * Host keys are not checked.
 */
public class DefaultSSHSessionCreator
{
    public Session createSession(Map<?, ?> operation) throws Exception
    {
        String host = (String) operation.get("Host");
        int port = 22;
        int colon = host.lastIndexOf(':');
        if (colon > 0)
        {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }

        JSch jsch = new JSch();
        if (operation.get("PKFile") != null)
            jsch.addIdentity((String) operation.get("PKFile"));
        Session session = jsch.getSession((String) operation.get("User"), host, port);
        if (operation.get("Password") != null)
            session.setPassword((String) operation.get("Password"));
        session.setConfig("StrictHostKeyChecking", "no");
        int timeout = Integer.parseInt(String.valueOf(operation.get("Timeout")));

        Collection<?> tickets = (Collection<?>) operation.get("KrbTickets");
        if (tickets == null)
        {
            session.connect(timeout);
            return session;
        }
        // Kerberos: the tickets are the credentials that gssapi-with-mic uses.
        Subject subject = new Subject();
        subject.getPrivateCredentials().addAll(tickets);
        session.setConfig("PreferredAuthentications", "gssapi-with-mic");
        Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
            session.connect(timeout);
            return null;
        });
        return session;
    }
}
