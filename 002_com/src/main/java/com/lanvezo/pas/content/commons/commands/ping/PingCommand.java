/*
 * Base for the per-OS ping commands: it names the accepted input keys and result fields, and its
 * constructor fills parsedResults with an empty string for each result field, so subclasses only
 * overwrite what they parse.
 */
package com.lanvezo.pas.content.commons.commands.ping;

import com.lanvezo.pas.content.commons.commands.SimpleCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PingCommand extends SimpleCommand {
	public final static String PING_COMMAND = "Ping command";
	
	public PingCommand(String os) throws Exception {
		super(PING_COMMAND, os);
		
		setupParsedResultsMap();
	}
	public enum OUTPUT_FIELDS {
		ERROR, RETURN_CODE,
		PACKETS_SENT, 
		PACKETS_RECEIVED, 
		PERCENTAGE_PACKETS_LOST, 
		TRANSMISSION_TIME_MIN, 
		TRANSMISSION_TIME_MAX, 
		TRANSMISSION_TIME_AVG
	}
	
	public enum INPUT_ARGS {
		TARGET,
		PACKET_COUNT,
		PACKET_SIZE,
		/** "", "4" or "6"; only the Solaris command reads it. */
		IP_VERSION,
	}
	public enum COMMAND_EXECUTOR_TYPE {
		local, ssh, Telnet, WMI
	};
	
	@Override
	public List<String> getResultNames(){
		List<String> resultNames = new ArrayList<String>();
		for(OUTPUT_FIELDS o : OUTPUT_FIELDS.values()){
			resultNames.add(o.name());
		}
		return resultNames;
	}
	
	/**
	 * Calling it again replaces the map and discards any values already parsed.
	 */
	public void setupParsedResultsMap(){
		parsedResults = new HashMap<String, String>();
		for(OUTPUT_FIELDS o : OUTPUT_FIELDS.values()){
			parsedResults.put(o.name(), "");
		}
	}
}
