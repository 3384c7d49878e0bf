package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;

/**
 * Runs a command through one protocol. An executor is got from CommandExecutorFactory, given its
 * credentials and arguments, then asked to execute.
 */
public interface ICommandExecutor {
    /**
     * The protocols; CommandExecutorFactory upper-cases a name to find its type.
     */
    public enum Type {
        LOCAL, SSH, TELNET, NASCONNECTTELNET, RSH, REXEC, ROSH, GLOBALSHELL, WMI, HPOM
    }

    /**
     * The settings an executor may take; each executor refuses the ones it doesn't.
     */
    public enum Argument {
        TIMEOUT, CHARACTERSET, ENVIRONMENT, START_DIR, RETURN_IMMEDIATELY, KERBEROS_TICKET, PTY,
        SAS_HOST, SAS_USERNAME, USERNAME_PROMPT, PASSWORD_PROMPT, NAS_DEVICE, NAS_DEVICE_CONSOLE_MODE,
        OUTPUT_PATH, HPOM_NODE, HPOM_PROTOCOL
    }

    public ICommandResult execute(String command, String arguments) throws Exception;

    /**
     * Throws UnsupportedOperationException for an argument the executor doesn't take.
     */
    public void setArgument(Argument name, Object value);

    public String getProtocolName();

    public Type getType();

    public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile)
        throws UnsupportedOperationException;

    public void setActionRegistry(IActionRegistry registry);
}
