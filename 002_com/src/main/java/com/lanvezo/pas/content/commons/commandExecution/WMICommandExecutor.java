/*
 * Hands command execution to a registry action and does not run anything itself. execute puts
 * host, command line, start directory, credentials, output path and timeout into a parameter Map
 * for a fixed action and archive, and runs it through the IActionRegistry. It then copies StdOut,
 * StdErr, the exception and the return code into a SimpleCommandResult. setActionRegistry must be
 * called before execute, which otherwise throws, and any field left unset is passed as null.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.types.ActionIdentifier;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.Map;

public class WMICommandExecutor implements ICommandExecutor {
    private String host;
    private String username;
    private String password;
    private String startDir;
    private String outputPath;
    /**
     * Stays null until a TIMEOUT argument is set, and is passed to the action as it is.
     */
    private Integer timeout;
    private IActionRegistry actionRegistry;

    public WMICommandExecutor() {
    }

    public ICommandResult execute(String command, String arguments) throws Exception {

        if (actionRegistry == null)
            throw new Exception("The ActionRegistry was not set for the WMI Command Executor. Set as a complexArgument and then run the execute method");
        ActionRequest actionRequest = new ActionRequest();
        ActionIdentifier ai = new ActionIdentifier();
        // Name and archive together select the remote-execution action the registry runs.
        ai.setActionName("dotNETWebActions_RemoteExecution.RemoteExecution");
        ai.setArchiveName("dotNETWebActions.dll");

        actionRequest.setActionId(ai);

        Map paramsWMIQuery = new Map();
        paramsWMIQuery.add("host", host);
        // Example: "dir" with "/b" gives "dir /b", and with "" gives just "dir".
        paramsWMIQuery.add("command", arguments.length() > 0 ? command + " " + arguments : command);
        paramsWMIQuery.add("currentDirectory", startDir);
        paramsWMIQuery.add("user", username);
        paramsWMIQuery.add("password", password);
        paramsWMIQuery.add("outputPath", outputPath);
        paramsWMIQuery.add("timeout", timeout);
        actionRequest.setParameters(paramsWMIQuery);
        ActionResult res = actionRegistry.execute(actionRequest);

        // Output and error are read from the result map under the keys StdOut and StdErr and cast
        // to String.
        return new SimpleCommandResult((String) res.map("StdOut"),
                                       (String) res.map("StdErr"),
                                       res.getException(),
                                       res.getReturnCode());
    }

    public String getProtocolName() {
        return ICommandExecutor.Type.WMI.name();
    }

    public void setArgument(ICommandExecutor.Argument name, Object value) {
        switch (name) {
            case OUTPUT_PATH:
                outputPath = (String) value;
                break;
            case START_DIR:
                startDir = (String) value;
                break;
            case TIMEOUT:
                timeout = (Integer) value;
                break;
            default:
                // Arguments such as the prompts or CHARACTERSET are rejected here.
                throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
        }
    }

    public ICommandExecutor.Type getType() {
        return ICommandExecutor.Type.WMI;
    }

    public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile) throws UnsupportedOperationException {
        // Any port on the address is refused, and only the bare host is stored.
        if (!address.getPort().isEmpty()) {
            throw new UnsupportedOperationException(getProtocolName() + " does not allow port to be set");
        }
        host = address.getBareHost();
        this.username = username;
        this.password = password;
        // Username and password are already stored when this throws.
        if (!StringUtils.isEmpty(privateKeyFile)) {
            throw new UnsupportedOperationException("Private Key file is not supported by this protocol.");
        }
    }

    public void setActionRegistry(IActionRegistry ar) {
        this.actionRegistry = ar;
    }
}
