package com.lanvezo.pas.content.commons.commands;

import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.commandExecution.Address;
import com.lanvezo.pas.content.commons.commandExecution.CommandExecutorFactory;
import com.lanvezo.pas.content.commons.commandExecution.ICommandExecutor;
import com.lanvezo.pas.content.commons.commandExecution.ICommandResult;
import com.lanvezo.pas.content.commons.commands.ping.PingCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An intermediate abstracted Class for all commands (limited to SINGLE command execution)
 */
public abstract class SimpleCommand implements ICommand {
	public String commandName = null;
	protected Map<String, String> argMap;
	protected Map<String, String> parsedResults;
	protected ICommandResult result;
	protected ICommandExecutor commandExecutor;
	protected String command;
	protected String os;
	protected IActionRegistry actionRegistry;
	
	
	/**
	 * SimpleCommand constructor
	 * 
	 * @param commName The name of the command
	 * @param os The OS
	 * @throws Exception
	 */
	public SimpleCommand(String commName, String os) throws Exception {
		commandName = commName;
		this.os = os;
	}
	
	/**
	 * parserArgsAndSetCommand must set command from argMap. execute calls it just before running
	 * the command.
	 */
	public abstract Map<String, String> parseOutput() throws Exception;
	public abstract List<String> getResultNames();
	protected abstract void parserArgsAndSetCommand() throws Exception;
		
	/**
	 * Builds the CommandExecutor object for the given executor type
	 * 
	 * @param executorType The executor type
	 */
	public void setExecutorType(String executorType) throws Exception {
		// Any factory failure is rethrown as IllegalArgumentException listing the valid type
		// names.
		try {
			commandExecutor = CommandExecutorFactory.getExecutor(executorType);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Could not build CommandExecutor. " +
					"Validate that the executorType is one of the following: " + 
					Arrays.asList(ICommandExecutor.Type.values()), e
				);
		}
	}
				
	/**
	 * Sets the remote credentials for the CommandExecutor object
	 * 
	 * @param host The host name or IP
	 * @param username The username
	 * @param password The password
	 * @throws UnsupportedOperationException 
	 */
	public void setRemoteCredentials(String host, String username, String password) 
		throws UnsupportedOperationException {
		// Fails if no executor has been built. LOCAL executors cannot take remote credentials.
		if(commandExecutor == null) {
			throw new UnsupportedOperationException(
				"CommandExecutor type is not set. Please set CommandExecutor Type before setting credentials"
			);
		}else if(commandExecutor.getType() == ICommandExecutor.Type.LOCAL) {
			throw new UnsupportedOperationException(
				"Remote Credentials cannot be set for a '" + ICommandExecutor.Type.LOCAL.name() + "' CommandExecutor. " + 
				"Verify that the type was set correctly."
			);
		}
		// Passes no key file. The executors shown reject only a non-empty key file.
		commandExecutor.setRemoteCredentials(new Address(host), username, password, null);
	}
	
	/**
	 * Sets the the remote credential by username, password or private key file for the CommandExecutor object
	 * 
	 * @param host The host name or ip address
	 * @param username The username 
	 * @param password 
	 * @param privateKeyFile
	 * 
	 * @throws UnsupportedOperationException 
	 */
	public void setRemoteCredentials(String host, String username, String password, String privateKeyFile) 
		throws UnsupportedOperationException {
		if(commandExecutor == null) {
			throw new UnsupportedOperationException(
				"CommandExecutor type is not set. Please set CommandExecutor Type before setting credentials"
		   );
		}else if(commandExecutor.getType() == ICommandExecutor.Type.LOCAL) {
			throw new UnsupportedOperationException(
				"Remote Credentials cannot be set for a '" + ICommandExecutor.Type.LOCAL.name() + "' CommandExecutor. " + 
				"Verify that the type was set correctly."
			);
		}
		commandExecutor.setRemoteCredentials(new Address(host), username, password, privateKeyFile);
	}
	
	/**
	 * setExecutorType must be called first. An executor throws UnsupportedOperationException for
	 * arguments it does not accept.
	 */
	public void setArgument(ICommandExecutor.Argument name, Object value) {
		commandExecutor.setArgument(name, value);
	}
	
	/**
	 * Execute method, defined in ICommand
	 * 
	 * @param argMap The Map of arguments
	 * @return The output String from the executed command 
	 * @throws Exception
	 */
    public String execute(Map<String, String> argMap) throws Exception {
    	// argMap is stored before the executor check, so it is kept even if execute throws.
    	this.argMap = argMap;
    	if(commandExecutor == null) {
    		throw new Exception(
				"executorType not set! " +
				"setExecutorType method must be called prior to executing the Command"
    		);
    	}
    	// The subclass builds the full command line, so the executor gets an empty arguments
    	// string.
    	parserArgsAndSetCommand();
    	// Executors that run through the registry (WMI, HPOM) need it.
    	commandExecutor.setActionRegistry(actionRegistry);
    	result = commandExecutor.execute(command, "");
        return result.getCompleteOutput(false);
    }
    
    /**
     * When stdout is empty, an ERROR entry is added: stderr if present, otherwise a fallback
     * message. The empty or null stdout is still returned.
     */
    protected String extractOutputFromResult(Map<String, String> parsedResults)
    {
        String output = result.getStandardOutput(false);
        if(output==null || output.length()==0)
        {
        	String error = result.getStandardError(false);
        	if(error == null || error.length() == 0) {
        		error = commandName + " ran successfully, but did not produce any output";
        	
        	}
        	// All commands share PingCommand's ERROR key name.
        	parsedResults.put(PingCommand.OUTPUT_FIELDS.ERROR.name(), error);
        }
        return output;
    }

    
    /**
     * Returns the argMap
     * 
     * @return The argMap
     */
    public Map<String, String> getArgMap() {
    	return argMap;
    }
    
    
    
    /**
     * Returns the command output
     * 
     * @return The command output
     */
    public String getOutput() {
    	// result is only set by execute, so this and the other result getters need a prior run.
    	return result.getStandardOutput(false);
    }
    
    /**
     * Returns the complete command output
     * 
     * @return The complete command output
     */
    public String getCompleteOutput() {
    	return result.getCompleteOutput(false);
    }
    
    /**
     * Returns the error stream
     * 
     * @return The error stream
     */
    public String getError() {
    	return result.getStandardError( false );
    }
    
    
    public int getReturnCode() {
    	return result.getReturnCode(true);
    }
    
    public String getExceptionOutput() {
    	return result.getExceptionOutput(false);
    }
    
    /**
     * Returns the parsedResults
     * 
     * @return The parsedResults
     */
    public Map<String, String> getParsedResults() {
    	return this.parsedResults;
    }
    
    public void setParsedResults(Map<String, String> outputMap) {
    	this.parsedResults = outputMap;
    }
    
    /**
     * Returns the command name
     * 
     * @return The command name
     */
    public String getCommanName() {
    	return commandName;
    }
    
    public void setCommandName(String name)
    {
        this.commandName = name;
    }

    /**
     * Returns the text between the first occurrence of key and the next endTag, or "" if either is
     * missing. Example: "Name: web01\n" with key "Name: " and endTag "\n" gives "web01".
     */
    protected String extractValue(String output, String key, String endTag) {
    	
    	String value = "";
    	int startIndex = -1;
    	int valueStartIndex = -1;
    	int endIndex = -1;

   		startIndex = output.indexOf(key);
   		valueStartIndex = startIndex + key.length();
   		endIndex = output.indexOf(endTag, valueStartIndex);
   		
   		if(startIndex >= 0 && endIndex >= 0){
  			value = output.substring(valueStartIndex, endIndex);
   		}
   
   		return value;
    }
    	
    
    /**
     * Returns everything after the first occurrence of key, or "" if key is absent. Example:
     * "Code=42" with key "Code=" gives "42".
     */
    protected String extractValue(String output, String key) {
    	
    	String value = "";
    	int startIndex = -1;
    	int valueStartIndex = -1;

        startIndex = output.indexOf(key);
		// This is computed even when key is absent, but it is only used when startIndex >= 0.
		valueStartIndex = startIndex + key.length();

	 	if(startIndex >= 0){
			value = output.substring(valueStartIndex );
		}

		return value;
    }

    public void setActionRegistry(IActionRegistry ar)
    {
        this.actionRegistry = ar;
    }




}
