/*
 * Builds a Windows tracert command line from the argument map and parses tracert output into
 * address, hop and timing fields. Parsing finds the "Tracing route to" line for the address and
 * the first hop line, then splits each hop line after that into three times and a name or address.
 */
package com.lanvezo.pas.content.commons.commands.traceroute;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;
import com.lanvezo.pas.content.commons.util.listProc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindowsTraceRouteCommand extends TraceRouteCommand {

	public WindowsTraceRouteCommand() throws Exception {
		super(IOSDetector.OS.WINDOWS.name());
	}

	@Override
	protected void parserArgsAndSetCommand() throws Exception {
		StringBuffer commandString = new StringBuffer();
		commandString.append("tracert ");

		Set<String> argKeys = argMap.keySet();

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
			// tracert takes its hop limit through -h rather than -m.
			commandString.append(" -h " + Integer.parseInt(count.trim()) + " ");
		}

		String timeout = argMap.get(INPUT_ARGS.TIMEOUT.name());
		if (timeout != null && timeout.length() != 0) {
			// tracert's -w already expects milliseconds, so TIMEOUT is passed on unchanged, unlike
			// the conversion to seconds made for Linux.
			commandString.append(" -w " + Integer.parseInt(timeout.trim()) + " ");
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
	 * Rejects a leading '-' and any character outside letters, digits and ". _ : % -".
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

			for (int i = 0; i < outputLines.length; i++) {
				if (outputLines[i].startsWith("Tracing route to ")) {
					String key = " [";
					String endTag = "]";
					String value = extractValue(outputLines[i], key, endTag);
					if (value == null || value.length() == 0) {
						key = "Tracing route to ";
						endTag = " over a maximum";
						value = extractValue(outputLines[i], key, endTag);
					}

					parsedResults.put(OUTPUT_FIELDS.ADDRESS.name(), value);
					break;
				}
			}
			List<String> times = new ArrayList<String>();
			List<String> hops = new ArrayList<String>();

			int startIndex = 0;
			for (int i = 0; i < outputLines.length; i++) {
				// The first hop line starts with two spaces, a 1 and a space. If no such line is
				// found, startIndex stays 0.
				if (outputLines[i].startsWith("  1 ")) {
					startIndex = i;
					break;
				}
			}

			for (int i = startIndex; i < outputLines.length - 2; i++) { // ignoring last 2 lines
				if (outputLines[i].length() != 0
						&& !outputLines[i].contains("Request timed out.")) {

					String line = outputLines[i]
							.replaceAll(" ms", "");
					String[] lineItems = line.split("\\s+");
					times.add(lineItems[2] + " " + lineItems[3] + " "
							+ lineItems[4]);
					// Six items mean only an address was printed, while seven mean a name followed
					// by a bracketed address, and both are kept.
					if (lineItems.length == 6) {
						hops.add(lineItems[5]);

					} else {
						hops.add(lineItems[5] + " " + lineItems[6]);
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
			parsedResults.put(OUTPUT_FIELDS.ERROR.name(), result
					.getStandardError(false));
			parsedResults
					.put(OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}

		return parsedResults;
	}

}
