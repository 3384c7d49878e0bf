/*
 * Turns a protocol name or enum type into a new command executor: the string overload upper-cases
 * the name, resolves it to an ICommandExecutor.Type and delegates to the type overload, which
 * looks up the class in a static map filled once at class load and instantiates it through its
 * no-argument constructor.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutorFactory {
	private static Map<ICommandExecutor.Type, Class<? extends ICommandExecutor>> executorMap;
	
	// Map each supported executor type to its implementing class
	static {
		executorMap = new HashMap<ICommandExecutor.Type, Class<? extends ICommandExecutor>>();
		executorMap.put(ICommandExecutor.Type.GLOBALSHELL, GSHCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.LOCAL, LocalCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.NASCONNECTTELNET, NASConnectTelnetCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.ROSH, ROSHCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.RSH, RSHCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.SSH, SSHCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.TELNET, TelnetCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.WMI, WMICommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.HPOM, HPOMCommandExecutor.class);
		executorMap.put(ICommandExecutor.Type.REXEC, REXECCommandExecutor.class);
	}
	
    public static ICommandExecutor getExecutor(String name) 
    		throws IllegalArgumentException, InstantiationException, IllegalAccessException
    {
    	try {
    		// Upper-casing makes the lookup case-insensitive, e.g. "ssh" resolves to Type.SSH and
    		// so to SSHCommandExecutor.
    		ICommandExecutor.Type t = Enum.valueOf(ICommandExecutor.Type.class, name.toUpperCase());
    		return getExecutor(t);
    	} 
    	catch (IllegalArgumentException e) {
    		// Rethrown with the requested name so the caller sees which protocol was rejected.
    		throw new IllegalArgumentException("Protocol " + name + " not supported!");
    	}
    }
        
    public static ICommandExecutor getExecutor(ICommandExecutor.Type type)
			throws InstantiationException, IllegalAccessException
	{
		// Each call builds a new object, so callers never share an executor instance.
		return executorMap.get(type).newInstance();
    }
}
