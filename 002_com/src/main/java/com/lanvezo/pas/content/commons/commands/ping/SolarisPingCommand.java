/*
 * Builds a Solaris ping command line from the inherited argument map and turns the statistics of
 * the finished run into named output fields. parserArgsAndSetCommand validates argMap and stores
 * the text in command. parseOutput later reads the inherited result and fills parsedResults. The
 * checkNumber and checkTarget helpers screen each value before it is pasted into the command text.
 */
package com.lanvezo.pas.content.commons.commands.ping;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class SolarisPingCommand extends PingCommand {
	
	/**
	 * Used when PACKET_SIZE is absent or empty; together with the count default below, a call with
	 * only TARGET yields size 56 and count 4 after the target.
	 */
	private final int DEFAULT_PACKET_SIZE=56;
	private final int DEFAULT_PACKET_COUNT=4;
	
	
	public SolarisPingCommand() throws Exception {
		super(IOSDetector.OS.SOLARIS.name());
	}
	
	@Override
	protected void parserArgsAndSetCommand() throws Exception {
		StringBuffer commandString = new StringBuffer();
		commandString.append("ping ");
		// An absent or empty IP_VERSION adds no address-family option; any value other than
		// exactly "4" or "6" is rejected, so " 6" with a space fails.
		if(argMap.get(INPUT_ARGS.IP_VERSION.name())!=null && !argMap.get(INPUT_ARGS.IP_VERSION.name()).isEmpty()){
			if(argMap.get(INPUT_ARGS.IP_VERSION.name()).equals("6")){
				commandString.append("-A inet6 ");
			}else if(argMap.get(INPUT_ARGS.IP_VERSION.name()).equals("4")){
				commandString.append("-A inet ");
			}else{
				throw new IllegalArgumentException("Invalid argument found. IpVersion does not support argument:" + 
					argMap.get(INPUT_ARGS.IP_VERSION.name()) + ". Supported arguments are: '', '4', '6'");
			}
		}
		Set<String> argKeys = argMap.keySet();
		// Every key must name an INPUT_ARGS constant, because valueOf throws for unknown names;
		// this runs after the IP_VERSION check, so a bad version is reported before an unknown
		// key.
		for(String key:argKeys){
			try{
				INPUT_ARGS.valueOf(key);
			}catch(Exception e){
				throw new IllegalArgumentException("Invalid argument found. " + os + " "+commandName+" does not support argument:" + key +  
						". Supported arguments are: "+Arrays.asList(INPUT_ARGS.values()), e);
			}
		}
		String target = argMap.get(INPUT_ARGS.TARGET.name());
		if(target != null && target.length()!=0){
			// After -s, ping takes size and count by position, so the order of these appends
			// matters; for example, TARGET host1 with PACKET_COUNT 2 gives -s host1 56 2, with
			// extra spaces.
			commandString.append(" -s " + checkTarget(target) + " ");
			String size = argMap.get(INPUT_ARGS.PACKET_SIZE.name());
			if(size != null && size.length() !=0){
				commandString.append(" " + checkNumber(INPUT_ARGS.PACKET_SIZE, size) + " ");
			}else{
				commandString.append(" " + DEFAULT_PACKET_SIZE + " ");
			}
			String count = argMap.get(INPUT_ARGS.PACKET_COUNT.name());
			if(count != null && count.length()!=0){
				commandString.append(" " + checkNumber(INPUT_ARGS.PACKET_COUNT, count) + " ");
			}else{
				commandString.append(" " +DEFAULT_PACKET_COUNT + " ");
			}
			command=commandString.toString();
		}else{
			// Reached for a missing or empty TARGET, and command is then left unset.
			throw new Exception(INPUT_ARGS.TARGET + " is a required parameter for the " + getCommanName()+
					". Please verify that " + INPUT_ARGS.TARGET+ " is specified in the arguments passed in");
		}
		
	}
	
	/**
	 * Passes any text that Integer.parseInt accepts after trimming, including a sign, and returns
	 * the trimmed form for the command.
	 */
	private static String checkNumber(INPUT_ARGS arg, String value){
		try{
			Integer.parseInt(value.trim());
		}catch(NumberFormatException e){
			throw new IllegalArgumentException("Invalid argument found. " + arg.name() + " must be a number: " + value, e);
		}
		return value.trim();
	}

	/**
	 * Letters, digits and the characters . - : % _ cover host names and IPv4 and IPv6 addresses; a
	 * leading '-' is refused so the target cannot be read as an option, and a space or shell
	 * character throws.
	 */
	private static String checkTarget(String target){
		for(int i = 0; i < target.length(); i++){
			char c = target.charAt(i);
			boolean valid = Character.isLetterOrDigit(c) || ".-:%_".indexOf(c) >= 0;
			if(!valid || (i == 0 && c == '-')){
				throw new IllegalArgumentException("Invalid argument found. " + INPUT_ARGS.TARGET.name() + " is not a valid host name or address: " + target);
			}
		}
		return target;
	}

	public Map<String, String> parseOutput(){
		int exitCode = result.getReturnCode(false);
		//If command executed successfully
		if(exitCode==0){
			String output = extractOutputFromResult(parsedResults);
			// Empty output returns parsedResults as extractOutputFromResult left it, without
			// RETURN_CODE.
			if(output == null || output.length() ==0){
				return parsedResults;
			}
			//Extract the number of packets sent from the output
			String key = "---\n";
			String endTag = " packets transmitted, ";
			String value = extractValue(output, key, endTag);
			parsedResults.put(OUTPUT_FIELDS.PACKETS_SENT.name(), value);

			//Extract the number of packets received from the output
			key = "packets transmitted, ";
			endTag = " packets received, ";
			value = extractValue(output, key, endTag);
			parsedResults.put(OUTPUT_FIELDS.PACKETS_RECEIVED.name(), value);

			//Extract the percentage of packets lost
			key = " received, ";
			endTag = "% packet loss";
			value = extractValue(output, key, endTag);
			parsedResults.put(OUTPUT_FIELDS.PERCENTAGE_PACKETS_LOST.name(), value);


			//Extract the transmission times in the following format min/avg/max/stddev and set the result 
			key = "round-trip (ms)  min/avg/max/stddev = ";
			value = extractValue(output, key);
			// The value splits into min, avg, max and stddev, and only the first three are stored.
			String[] rtt = value.split("/");
			parsedResults.put(OUTPUT_FIELDS.TRANSMISSION_TIME_MIN.name(), rtt[0]);
			parsedResults.put(OUTPUT_FIELDS.TRANSMISSION_TIME_AVG.name(), rtt[1]);
			parsedResults.put(OUTPUT_FIELDS.TRANSMISSION_TIME_MAX.name(), rtt[2]);
			
			//Set the return code of the command
			parsedResults.put(OUTPUT_FIELDS.RETURN_CODE.name(), ""+getReturnCode());

		}else{
			//If there was an error during the execution, set the error in the parsedresults
			parsedResults.put(OUTPUT_FIELDS.ERROR.name(), result.getStandardError(false));
			//Set the return code of the command
			parsedResults.put(OUTPUT_FIELDS.RETURN_CODE.name(), ""+getReturnCode());
		}

		return parsedResults;
	}
}
