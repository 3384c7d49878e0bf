/*
 * Builds a Linux ping command line from the argument map and turns the ping summary text into
 * fixed result fields. parserArgsAndSetCommand rejects unknown keys and checks each given value
 * against a pattern before appending its option. It sets command only once all checks pass.
 * parseOutput fills the map that PingCommand pre-filled with empty strings, and takes a different
 * path when the return code is non-zero.
 */
package com.lanvezo.pas.content.commons.commands.ping;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class LinuxPingCommand extends PingCommand{
	/**
	 * Sent with -c when PACKET_COUNT is absent or empty, since Linux ping without -c keeps sending
	 * until stopped.
	 */
	private final int DEFAULT_PACKET_COUNT = 4;
	/**
	 * matches() must cover the whole string, so only plain digit runs such as "64" pass; signs,
	 * spaces and decimals fail.
	 */
	private static final String NUMBER_PATTERN = "\\d+";
	/**
	 * The first character excludes '-', so ping cannot take the target as an option; later
	 * characters allow hostnames, IPv4 and IPv6 literals with a '%' zone.
	 */
	private static final String HOST_PATTERN = "[A-Za-z0-9_.:%][A-Za-z0-9_.:%-]*";
	
	public LinuxPingCommand() throws Exception {
		super(IOSDetector.OS.LINUX.name());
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
			commandString.append(" -s " + size + " ");
		}
		final String count = argMap.get(PingCommand.INPUT_ARGS.PACKET_COUNT.name());
		if(count != null && count.length() != 0) {
			checkArgument(PingCommand.INPUT_ARGS.PACKET_COUNT, count, NUMBER_PATTERN);
			commandString.append(" -c " + count + " ");
		}else{
			commandString.append(" -c " + DEFAULT_PACKET_COUNT + " ");
		}
		final String target = argMap.get(PingCommand.INPUT_ARGS.TARGET.name());
		if(target != null && target.length() != 0) {
			checkArgument(PingCommand.INPUT_ARGS.TARGET, target, HOST_PATTERN);
			commandString.append(" " + target + " ");
		}else{
			// A missing target fails with a checked Exception, while a bad value fails in
			// checkArgument with IllegalArgumentException.
			throw new Exception(PingCommand.INPUT_ARGS.TARGET + " is a required parameter for the " + getCommanName() + ". Please verify that " + PingCommand.INPUT_ARGS.TARGET + " is specified in the arguments passed in");
		}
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
			// Empty output leaves every field at its preset empty string, RETURN_CODE included.
			if(output == null || output.length() == 0) {
				return parsedResults;
			}
			// In a summary such as "--- host ping statistics ---\n4 packets transmitted, 3
			// received, 25% packet loss", the three lookups give "4", "3" and "25".
			String key = "---\n";
			String endTag = " packets transmitted, ";
			String value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PACKETS_SENT.name(), value);
			
			key = "packets transmitted, ";
			endTag = " received, ";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PACKETS_RECEIVED.name(), value);
			
			key = " received, ";
			endTag = "% packet loss";
			value = extractValue(output, key, endTag);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PERCENTAGE_PACKETS_LOST.name(), value);
			
			key = "rtt min/avg/max/mdev = ";
			endTag = " ms";
			value = extractValue(output, key, endTag);
			// The text "0.045/0.061/0.080/0.012" splits into four parts: index 1 is the average,
			// and the mdev part at index 3 is not stored.
			final String[] rtt = value.split("/");
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_MIN.name(), rtt[0]);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_AVG.name(), rtt[1]);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.TRANSMISSION_TIME_MAX.name(), rtt[2]);
			parsedResults.put(PingCommand.OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}else{
			
			// The packet and time fields keep the empty strings set up in the PingCommand
			// constructor, but for the loss: a target that does not answer makes ping exit with 1,
			// and "4 packets transmitted, 0 received, +4 errors, 100% packet loss" still tells it.
			String loss = extractValue(result.getStandardOutput(false), " received, ", "% packet loss");
			// If the loss text reads "+4 errors, 100", only "100" after the last space is kept;
			// with no space, lastIndexOf gives -1 and the whole text stays.
			parsedResults.put(PingCommand.OUTPUT_FIELDS.PERCENTAGE_PACKETS_LOST.name(), loss.substring(loss.lastIndexOf(' ') + 1));
			parsedResults.put(PingCommand.OUTPUT_FIELDS.ERROR.name(), result.getStandardError(false));
			parsedResults.put(PingCommand.OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}
		return parsedResults;
	}

}
