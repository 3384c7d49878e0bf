/*
 * Creates the traceroute command object for a given operating system. A static map links each of
 * the three supported OS constants to its command class. The string overload turns the name into
 * an OS constant and delegates to the enum overload, which builds a fresh instance on every call.
 */
package com.lanvezo.pas.content.commons.commands.traceroute;

import com.lanvezo.pas.content.commons.commands.ICommand;
import com.lanvezo.pas.content.commons.commands.ping.PingCommandFactory;
import com.lanvezo.pas.content.commons.osDetector.IOSDetector;

import java.util.HashMap;

public class TraceRouteCommandFactory {

	private static HashMap<IOSDetector.OS, Class<? extends ICommand>> executorMap = new HashMap<IOSDetector.OS, Class<? extends ICommand>>();

	static {
		executorMap.put(IOSDetector.OS.WINDOWS, WindowsTraceRouteCommand.class);
		executorMap.put(IOSDetector.OS.LINUX, LinuxTraceRouteCommand.class);
		executorMap.put(IOSDetector.OS.SOLARIS, SolarisTraceRouteCommand.class);
	}

	public static ICommand getExecutor(String osName) throws Exception {
		IOSDetector.OS os = null;
		try {
			// The name must match an enum constant exactly, such as "LINUX", or an exception
			// listing the supported systems is thrown.
			os = IOSDetector.OS.valueOf(osName);
		} catch (Exception e) {
			throw new Exception(PingCommandFactory.class.getName()
					+ "does not support OS: " + osName
					+ "Command only supports: " + executorMap.keySet());
		}
		return getExecutor(os);
	}

	public static ICommand getExecutor(IOSDetector.OS os) throws Exception {
		Class<? extends ICommand> commandClass = executorMap.get(os);
		// newInstance runs the class's no-argument constructor, so callers never share a command
		// object. An OS missing from the map gives null here and leads to the exception below.
		ICommand command = commandClass == null ? null : commandClass.newInstance();
		if (command == null) {
			throw new Exception(PingCommandFactory.class.getName()
					+ "does not support OS: " + os
					+ "Command only supports: " + executorMap.keySet());
		}
		return command;
	}

}
