/*
 * Contract for a command run through an ICommandExecutor. Callers pick the executor with
 * setExecutorType, then give credentials, arguments and a registry. After that they call execute
 * with an argument map and read the output, error, return code and parsed results.
 */
package com.lanvezo.pas.content.commons.commands;

import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.commandExecution.ICommandExecutor;

import java.util.List;
import java.util.Map;

/**
 * The Generic Interface for all commands
 */
public interface ICommand {
	public String execute(Map<String, String> args) throws Exception;
	public Map<String, String> parseOutput() throws Exception;
	public int getReturnCode();
	public List<String> getResultNames();
	public String getCommanName();
	public void setCommandName(String commandName);
	public String getOutput();
	public String getError();
	public String getExceptionOutput();
	public String getCompleteOutput();
	
	public void setExecutorType(String executorType) throws Exception;
	public void setRemoteCredentials(String host, String username, String password) throws UnsupportedOperationException;
	/**
	 * The privateKeyFile form lets executors that reject key files throw
	 * UnsupportedOperationException.
	 */
	public void setRemoteCredentials(String host, String username, String password, String privateKeyFile) throws UnsupportedOperationException;
	public void setArgument(ICommandExecutor.Argument name, Object value);
    void setActionRegistry(IActionRegistry ar);
}
