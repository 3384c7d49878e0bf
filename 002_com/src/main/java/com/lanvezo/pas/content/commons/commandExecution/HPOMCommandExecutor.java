package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.types.ActionIdentifier;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.Map;

public class HPOMCommandExecutor implements ICommandExecutor {
    private String host;
    private String port;
    private String username;
    private String password;
    private Integer timeout = 90000;
    private String hpomNode;
    private String hpomProtocol = "https";
	private IActionRegistry actionRegistry;
	private static final int PASSED = 0;
	private static final int FAILED = -1;

	/**
	 * Returns a constant String "HPOM" for the protocol name
	 */
	@Override
	public String getProtocolName() {
		return "HPOM";
	}
	
	/**
	 * Sets arguments for commands to be executed later.
	 * @param name The key to change
	 * @param value The replacement value
	 */
	@Override
	public void setArgument(Argument name, Object value) {
		switch(name) {
			case TIMEOUT:
				// Zero or negative timeouts are ignored and the previous value is kept. The value
				// must be a non-null Integer.
				if ((Integer)value > 0) { 
					this.timeout = (Integer)value; 
				}
				break;
			case HPOM_NODE:
				this.hpomNode = (String)value;
				break;
			case HPOM_PROTOCOL:
				this.hpomProtocol = (String)value;
				break;
			default:
				throw new UnsupportedOperationException(getProtocolName() +  " does not allow " + name.name() + " to be set");
		}
	}

	/**
	 * Returns the Type of this executor
	 */
	@Override
	public Type getType() {
		return Type.HPOM;
	}

	/**
	 * Sets the remote credentials to be used to execute commands on the target.
	 * @param address the hostname to be contacted
	 * @param username the username to be used for login
	 * @param password the password for the user authentication
	 * @param privateKeyFile must be empty, private key files are not supported
	 */
	@Override
	public void setRemoteCredentials(Address address, String username,
			String password, String privateKeyFile)
			throws UnsupportedOperationException {
		// Only the bare host and the resolved port are kept. The port may be "" if none was
		// resolved.
		this.port = address.getPort();
		this.host = address.getBareHost();
		this.username = username;
		this.password = password;
        // The fields are assigned before this check, so a rejected call has already replaced the
        // stored credentials.
        if (!StringUtils.isEmpty(privateKeyFile)) {
        	throw new UnsupportedOperationException(getProtocolName() + " does not allow privateKeyFile to be set");
        }
	}

	/**
	 * Using HPOM ContentPack, execute a non-interactive command on the target host.
	 * @param command the command to be executed
	 * @param arguments the arguments to the command
	 */
	@Override
	public ICommandResult execute(String command, String arguments) throws Exception {
        String cmd = command;
        // arguments must be non-null. When it is empty the command is sent alone, with no trailing
        // space.
        if (arguments.length() > 0) {
			cmd = cmd + " " + arguments;
		}
        ActionRequest request = new ActionRequest();
        ActionIdentifier actionId = new ActionIdentifier();
        actionId.setActionName("com.hp.oo.content.actions.hpom.tool.ExecuteCommand.class");
        actionId.setArchiveName("HPOMTools.jar");
        request.setActionId(actionId);
        
        Map params = new Map();
        params.add("host", this.host);
        params.add("port", this.port);
        params.add("username", this.username);
        params.add("password", this.password);
        params.add("nodeDnsName", this.hpomNode);
        params.add("protocol", this.hpomProtocol);
        params.add("command", cmd);
        params.add("timeout", this.timeout);
        request.setParameters(params);
        
        // setActionRegistry must be called before execute, or this dereferences null.
        ActionResult res = actionRegistry.execute(request);
        String stdOut = (String)res.map("returnResult");
        Integer cmdExit = (Integer)res.map("commandExitCode");
        int returnCode = FAILED;
		// The result is PASSED only if the action returned 0, the command exit code is present and
		// 0, and no exception was recorded. Every other case collapses to -1, so the real exit
		// code is not passed on.
		if (res.getReturnCode() == PASSED && cmdExit != null && cmdExit == PASSED && res.getException() == null) {
			returnCode = PASSED;
		}
        // Standard error is always "" here; all output comes from returnResult.
        return new SimpleCommandResult(stdOut, "", res.getException(), returnCode);
	}

	@Override
	public void setActionRegistry(IActionRegistry registry) {
		this.actionRegistry = registry;
	}

}
