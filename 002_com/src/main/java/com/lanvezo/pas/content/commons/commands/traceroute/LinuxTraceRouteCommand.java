/*
 * Turns an argument map into a Linux traceroute command line and turns that command's output into
 * address, hop and timing fields. parserArgsAndSetCommand checks the keys, adds the hop limit and
 * wait options and the validated target, and stores the text in the inherited command field.
 * parseOutput reads the inherited result and fills the inherited parsedResults map.
 */
package com.lanvezo.pas.content.commons.commands.traceroute;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;
import com.lanvezo.pas.content.commons.util.listProc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinuxTraceRouteCommand extends TraceRouteCommand {

	/**
	 * Wait time in seconds, used for -w when TIMEOUT is absent or empty.
	 */
	public static final int DEFAULT_TIMEOUT = 2;

	public LinuxTraceRouteCommand() throws Exception {
		super(IOSDetector.OS.LINUX.name());
	}

	@Override
	protected void parserArgsAndSetCommand() throws Exception {
		StringBuffer commandString = new StringBuffer();
		commandString.append("traceroute ");

		Set<String> argKeys = argMap.keySet();

		// Each key must equal an INPUT_ARGS constant name exactly, since valueOf is case
		// sensitive, and the first unknown key stops the build before any command is set.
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

		// TIMEOUT is taken as milliseconds and rounded up to whole seconds: 1500 gives 1.5, ceil
		// gives 2, so " -w 2 " is appended, and 1 gives -w 1.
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
	 * Accepts only letters, digits, '.', '_', ':', '%' and '-', and rejects a leading '-' so the
	 * value is not read as a traceroute option; "-n" and "a b" both throw.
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
			String[] outputLines = output.split("\n");
			String key = " (";
			String endTag = ")";
			int startIndex = 0;
			// the header line may be on stderr or as the first line of stdout
			if (result.getStandardError(false).startsWith("traceroute to ")) {
				String value = extractValue(result.getStandardError(false),
						key, endTag);
				parsedResults.put(OUTPUT_FIELDS.ADDRESS.name(), value);
			} else {
				String value = extractValue(outputLines[0], key, endTag);
				parsedResults.put(OUTPUT_FIELDS.ADDRESS.name(), value);
				startIndex = 1;
			}

			List<String> times = new ArrayList<String>();
			List<String> hops = new ArrayList<String>();

			for (int i = startIndex; i < outputLines.length; i++) {
				// Hops that timed out are left out, so HOPS and TIMES list only hops that
				// answered.
				if (!outputLines[i].contains(" * * *")) {
					String line = outputLines[i]
							.replaceAll(" ms", "").replaceAll("![A-Z,0-9]", "");
					// One blank in front whatever the hop number's width, so index 0 is always empty.
					String[] lineItems = (" " + line.trim()).split("\\s+");
					times.add(lineItems[4] + " " + lineItems[5] + " "
							+ lineItems[6]);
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
			// On a nonzero return code, only ERROR (holding stderr) and RETURN_CODE are added.
			parsedResults.put(OUTPUT_FIELDS.ERROR.name(), result
					.getStandardError(false));
			parsedResults
					.put(OUTPUT_FIELDS.RETURN_CODE.name(), "" + getReturnCode());
		}
		return parsedResults;
	}

}
