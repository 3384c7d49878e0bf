/*
 * Picks the ping command class for an operating system and returns a new instance of it. The
 * string overload turns the name into an IOSDetector.OS constant, then delegates to the enum
 * overload. That overload looks up the class and creates it through its no-argument constructor.
 */
package com.lanvezo.pas.content.commons.commands.ping;

import com.lanvezo.pas.content.commons.commands.ICommand;
import com.lanvezo.pas.content.commons.osDetector.IOSDetector;

import java.util.HashMap;

public class PingCommandFactory {
	
	private static HashMap<IOSDetector.OS, Class<? extends ICommand>> executorMap = new HashMap<IOSDetector.OS, Class<? extends ICommand>>();
	static {
		executorMap.put(IOSDetector.OS.WINDOWS, WindowsPingCommand.class);
		executorMap.put(IOSDetector.OS.LINUX, LinuxPingCommand.class);
		executorMap.put(IOSDetector.OS.SOLARIS, SolarisPingCommand.class);
		// SOLARIS and SUNOS share one class, so both get the same command syntax.
		executorMap.put(IOSDetector.OS.SUNOS,  SolarisPingCommand.class);
	}
	
	public static ICommand getExecutor(String osName) throws Exception {
		IOSDetector.OS os = null;
		try {
			// valueOf is case-sensitive, so "linux" is rejected while "LINUX" is accepted.
			os = IOSDetector.OS.valueOf(osName);
		} catch (Exception e) {
			throw new Exception(PingCommandFactory.class.getName() + 
				"does not support OS: " + osName + 
				"Command only supports: " + executorMap.keySet());
		}
		
		return getExecutor(os);
	}
	
	public static ICommand getExecutor(IOSDetector.OS os) throws Exception {
		final Class<? extends ICommand> commandClass = executorMap.get(os);
		final ICommand command = commandClass == null ? null : commandClass.newInstance();
		if (command == null) {
			throw new Exception(PingCommandFactory.class.getName() + 
					"does not support OS: " + os + 
					"Command only supports: " + executorMap.keySet());
		}
		
		return command;
	}
}
