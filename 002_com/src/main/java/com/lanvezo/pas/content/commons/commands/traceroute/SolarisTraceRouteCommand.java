/*
 * Builds a Solaris traceroute command line from the argument map and parses its output into
 * address, hop and timing fields. The building step matches the Linux one. When parsing, the
 * destination address always comes from the header that traceroute writes to stderr, and every
 * stdout line is treated as a possible hop.
 */
package com.lanvezo.pas.content.commons.commands.traceroute;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;
import com.lanvezo.pas.content.commons.util.listProc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SolarisTraceRouteCommand extends TraceRouteCommand {

	/**
	 * Wait time in seconds, used for -w when TIMEOUT is absent or empty.
	 */
	public static final int DEFAULT_TIMEOUT = 2;

	public SolarisTraceRouteCommand() throws Exception {
		super(IOSDetector.OS.SOLARIS.name());
	}

	@Override
	protected void parserArgsAndSetCommand() throws Exception {
		StringBuffer commandString = new StringBuffer();
		commandString.append("traceroute ");

		Set<String> argKeys = argMap.keySet();

		// Keys must match INPUT_ARGS constant names exactly, and any other key throws.
		for (String key : argKeys) {
			try {
				INPUT_ARGS.valueOf(key);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid argument found. "
						+ os + " " + commandName + " does not support argument:"
						+ key + ". Supported arguments are: "
						+ Arrays.asList(INPUT_ARGS.values()), e);
			}
		}

		String count = argMap.get(INPUT_ARGS.MAX_HOPS.name());
		if (count != null && count.length() != 0) {
			commandString.append(" -m " + Integer.parseInt(count.trim()) + " ");
		}

		// TIMEOUT in milliseconds is rounded up to seconds: 2500 becomes 2.5 and then "-w 3".
		String timeout = argMap.get(INPUT_ARGS.TIMEOUT.name());
		if (timeout != null && timeout.length() != 0) {
			// needs time in seconds
			commandString.append(" -w "
					+ Math.round(Math.ceil(Integer.parseInt(timeout) / 1000.0)) + " ");
		} else {
			commandString.append(" -w " + DEFAULT_TIMEOUT + " ");
		}

		String target = argMap.get(INPUT_ARGS.TARGET.name());
		if (target != null && target.length() != 0) {
			commandString.append(" " + checkTarget(target.trim()) + " ");
		} else {
			throw new Exception(INPUT_ARGS.TARGET + " is a required parameter for the "
					+ getCommanName() + ". Please verify that "
					+ INPUT_ARGS.TARGET + " is specified in the arguments passed in");
		}
		command = commandString.toString();

	}

	/**
	 * Only letters, digits and ". _ : % -" are allowed, and a leading '-' is refused so the target
	 * is never taken as an option.
	 */
	private static String checkTarget(String target) {
		if (target.startsWith("-") || !target.matches("[A-Za-z0-9._:%-]+")) {
			throw new IllegalArgumentException("Invalid " + INPUT_ARGS.TARGET
					+ ": " + target);
		}
		return target;
	}

	@Override
	public Map<String, String> parseOutput() {

		if (result.getReturnCode(false) == 0) {
			String output = extractOutputFromResult(parsedResults);
			if (output == null || output.length() == 0) {
				return parsedResults;
			}
			String outputLines[] = output.split("\n");
			List<String> times = new ArrayList<String>();
			List<String> hops = new ArrayList<String>();

			String key = " (";
			String endTag = "), ";
			String value = extractValue(result.getStandardError(false), key, endTag);
			parsedResults.put(OUTPUT_FIELDS.ADDRESS.name(), value);
			// Starts at 0 because the header was read from stderr rather than from stdout.
			for (int i = 0; i < outputLines.length; i++) {
				if (!outputLines[i].contains(" * * *")) { // skip hops that timed out
					// Removes " ms" and "!" annotations; with one blank put in front, index 0 is
					// empty, leaving the name at 2, "(address)" at 3 and the times at 4 to 6.
					String line = outputLines[i]
							.replaceAll(" ms", "").replaceAll("![A-Z,0-9]", "");
					String[] lineItems = (" " + line.trim()).split("\\s+");
					times.add(lineItems[4] + " " + lineItems[5] + " "
							+ lineItems[6]);
					// An unresolved hop prints its address twice, and only one copy is kept.
					if (lineItems[3].equals("(" + lineItems[2] + ")" ) ) {
						hops.add(lineItems[2]);
					} else {
						hops.add(lineItems[2] + " " + lineItems[3]);
					}
				}
			}
			parsedResults.put(OUTPUT_FIELDS.HOPS.name(), listProc.toString(
					hops.toArray(new String[0]), ","));

			parsedResults.put(OUTPUT_FIELDS.TIMES.name(), listProc.toString(
					times.toArray(new String[0]), ","));
			parsedResults.put(OUTPUT_FIELDS.RETURN_CODE.name(), ""
					+ getReturnCode());
		} else {
			// A failed run records stderr under ERROR, together with the return code.
			parsedResults.put(OUTPUT_FIELDS.ERROR.name(), result
					.getStandardError(false));
			parsedResults
					.put(OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}

		return parsedResults;
	}

}
