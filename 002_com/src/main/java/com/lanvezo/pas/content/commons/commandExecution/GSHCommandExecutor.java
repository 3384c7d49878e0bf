/*
 * Reuses the SSH executor, changing only its reported GLOBALSHELL type, protocol name and default
 * port 2222.
 */
package com.lanvezo.pas.content.commons.commandExecution;

public class GSHCommandExecutor extends SSHCommandExecutor {
	@Override
	public Type getType() {
		return ICommandExecutor.Type.GLOBALSHELL;
	}

	@Override
	public String getProtocolName() {
		return "GlobalShell";
	}

	@Override
	String getDefaultPort()
	{
		return "2222";
	}

}
