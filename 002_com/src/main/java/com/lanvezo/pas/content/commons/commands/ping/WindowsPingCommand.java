/*
 * Builds a Windows ping command line from the argument map and reads the ping summary into fixed
 * result fields. Argument handling follows the Linux command, except for the -l and -n options and
 * the lack of a default count. parseOutput fills the PingCommand map only when the return code is
 * 0; otherwise it records just the error text and return code.
 */
package com.lanvezo.pas.content.commons.commands.ping;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class WindowsPingCommand extends PingCommand{
	/**
	 * Whole-string digit check, so "32" passes and "-1" or "3.5" fail.
	 */
	private static final String NUMBER_PATTERN = "\\d+";
	/**
	 * A leading '-' is not allowed, so ping cannot read the target as an option.
	 */
	private static final String HOST_PATTERN = "[A-Za-z0-9_.:%][A-Za-z0-9_.:%-]*";

	public WindowsPingCommand() throws Exception {
		super(IOSDetector.OS.WINDOWS.name());
	}

	@Override
	protected void parserArgsAndSetCommand() throws Exception {
		final StringBuffer commandString = new StringBuffer();
		commandString.append("ping ");
		final Set<String> argKeys = argMap.keySet();
		for (String key:argKeys) {
			try {
				PingCommand.INPUT_ARGS.valueOf(key);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid argument found. " + os + " " + commandName + 
						" does not support argument:" + key + ". Supported arguments are: " + 
						Arrays.asList(PingCommand.INPUT_ARGS.values()), e);
			}
		}
		final String size = argMap.get(PingCommand.INPUT_ARGS.PACKET_SIZE.name());
		if(size != null && size.length() != 0) {
			checkArgument(PingCommand.INPUT_ARGS.PACKET_SIZE, size, NUMBER_PATTERN);
			commandString.append(" -l " + size + " ");
		}
		final String count = argMap.get(PingCommand.INPUT_ARGS.PACKET_COUNT.name());
		if(count != null && count.length() != 0) {
			checkArgument(PingCommand.INPUT_ARGS.PACKET_COUNT, count, NUMBER_PATTERN);
			// No count is added otherwise, and Windows ping then sends its own default of four
			// echoes.
			commandString.append(" -n " + count + " ");
		}
		final String target = argMap.get(PingCommand.INPUT_ARGS.TARGET.name());
		if(target != null && target.length() != 0) {
			checkArgument(PingCommand.INPUT_ARGS.TARGET, target, HOST_PATTERN);
			commandString.append(" " + target + " ");
		}else{
			throw new Exception(PingCommand.INPUT_ARGS.TARGET + " is a required parameter for the " + getCommanName() + ". Please verify that " + PingCommand.INPUT_ARGS.TARGET + " is specified in the arguments passed in");
		}
		// command is assigned only after every check has passed, so a failed call leaves it as it
		// was.
		this.command = commandString.toString(); 
	}

	private static void checkArgument(PingCommand.INPUT_ARGS arg, String value, String pattern) {
		if (!value.matches(pattern)) {
			throw new IllegalArgumentException("Invalid value for argument " + arg + ": " + value);
		}
	}

	@Override
	public Map<String, String> parseOutput() {
		if(result.getReturnCode(false) == 0){
			final String output = extractOutputFromResult(parsedResults);
			if(output == null || output.length() == 0) {
				return parsedResults;
			}
			// From "Packets: Sent = 4, Received = 3, Lost = 1 (25% loss),", the first three
			// lookups give "4", "3" and "25".
			String key = "Sent = ";
			String endTag = ",";
			String value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PACKETS_SENT.name(), value);
			
			key = "Received = ";
			endTag = ",";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PACKETS_RECEIVED.name(), value);
			
			key = " (";
			endTag = "% loss)";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PERCENTAGE_PACKETS_LOST.name(), value);
			
			// The times come from "Minimum = 1ms, Maximum = 3ms, Average = 2ms", giving "1", "3"
			// and "2"; the end tag has no space before "ms".
			key = "Minimum = ";
			endTag = "ms";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_MIN.name(), value);
			
			key = "Maximum = ";
			endTag = "ms";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_MAX.name(), value);
			
			key = "Average = ";
			endTag = "ms";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_AVG.name(), value);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}else{
			
			// On this path the packet, loss and time fields keep the empty strings from
			// PingCommand.
			parsedResults.put(PingCommand.OUTPUT_FIELDS.ERROR.name(), result.getStandardError(false));
			parsedResults.put(PingCommand.OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}
		return parsedResults;
	}

}
