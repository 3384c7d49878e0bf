package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.AbstractChildProcess;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.ChildProcess;
import com.bravetec.dharma.commons.util.ProcessUtils;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Executes the command locally.
 * 
 */

class LocalCommandExecutor implements ICommandExecutor {
    /**
     * The default is 90,000 ms. It applies only when returnImmediately is false.
     */
    long timeout = 90 * 1000;
    String env;
    String dir;
    boolean returnImmediately;
    
    
    /**
     * The factory creates this class through newInstance(), so a no-arg constructor must stay.
     */
    public LocalCommandExecutor() throws DharmaException {
    }

	/**
	 * Used to modify the inherited ChildProcess environment for the specific needs of this ChildProcess.
	 * @param env	a String containing a comma-separated list of environment variable settings 
	 *				e.g. <code>ONE="ipsum dolor",TWO="sit amet"</code>
	 * @return <code>Map&lt;String, String&gt;</code> a Map of the processed environment variables including inherited ones.
	 * @throws IOException
	 */
	public static Map<String, String> processChildEnvironment(String env) throws IOException {
		boolean stripQuotes = true;
		// Commas inside double quotes do not split entries, and the quotes are removed. The
		// example above becomes ONE=ipsum dolor and TWO=sit amet.
		List<String> envp = StringUtils.splitQuoted(env, '"', ",", '\\', stripQuotes);
		return getChildEnvVars(envp);
	}
	
	/**
	 * Adds the specified environment variables.
	 * @param localEnv	a <code>List&lt;String&gt;</code> containing environment variable settings 
	 *					e.g. <code>List("ONE=ipsum dolor", "TWO=sit amet")</code>
	 * @return <code>Map&lt;String, String&gt;</code> a Map of the processed environment variables including inherited ones.
	 * @throws IOException
	 */
	private static Map<String, String> getChildEnvVars(List<String> localEnv) throws IOException {
		// This works on a copy of the JVM environment. The child inherits every variable, and
		// listed entries override ones with the same name.
		Map<String, String> globalEnv = new HashMap<String, String>(System.getenv());
		for (String envPair : localEnv) {
			if (StringUtils.isBlank(envPair)) { continue; }
			// A limit of 2 keeps later '=' in the value, e.g. "A=b=c" gives key A and value "b=c".
			// Blank entries and blank keys are skipped.
			String[] pair = envPair.split("=", 2);
			String key = StringUtils.trim(pair[0]);
			if (StringUtils.isBlank(key)) { continue; }
			// An entry with no '=' has no second element and is stored with an empty value.
			String val = StringUtils.valueOf(StringUtils.trim(ArrayUtils.getElement(pair, 1)), "");
			globalEnv.put(key, val);
		}
		return globalEnv;
	}
	
	/**
	 * Executes a command locally.
	 * @param command the command to be executed
	 * @param arguments the arguments to the command
	 * @return ICommandResult the result of the command execution
	 * @throws Exception
	 */
	@Override
	public ICommandResult execute(String command, String arguments) throws Exception {
		ICommandResult res = null;
		File tmpFile = null;
		try {
			tmpFile = setupTempFile(command, arguments);
		
			// Config child runtime environment before execution
    		ChildProcess child = new ChildProcess(tmpFile.getAbsolutePath(), "");

    		Map<String, String> envp = processChildEnvironment(env);
    		child.putEnv(envp);

    	    // set environment and working directory of child process 
    		child.prependPath(dir);
    		// A blank dir passes null as the working directory rather than a File for "".
    		child.setCurrentWorkingDirectory(StringUtils.isBlank(dir) ? null : new File(dir));
		
			// Execute the command
			AbstractChildProcess.ExecResult childResult;
			// With returnImmediately set, the timeout is not passed at all.
			if (returnImmediately) {
				childResult = child.execute();
			} else {
				childResult = child.execute(timeout);
			}

    		String stderr = childResult.getStderr();
    		String stdout = childResult.getStdout();
    		if (childResult.isTimeout()) {
    			// A timeout is reported only through stderr; the exit code is kept as the child
    			// reported it.
    			stderr = "Timeout occured while executing command. " + stderr;
    		}

    		res = new SimpleCommandResult(stdout, stderr, childResult.getExitCode());
		} finally {
			// tmpFile is null only if creating it threw. Otherwise it is deleted whether or not
			// execution succeeded.
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
		// res is non-null here, because any failure above propagates before this point.
		return res;
	}

	/**
	 * Creates a temp file for the execution.
	 * Uses a .bat extension on Windows and makes the file executable elsewhere.
	 * @param command the command to be placed in the file
	 * @param arguments the arguments to the command to be placed in the file
	 * @return File a reference to the created file containing the command line.
	 * @throws IOException
	 */
	private File setupTempFile(String command, String arguments) throws IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");

		// Build the temp file
		File tmpFile = null;
		if (!(tmpdir.endsWith("/") || tmpdir.endsWith("\\"))) {
			tmpdir = tmpdir + System.getProperty("file.separator");
		}
		// Windows runs the file as a batch script through its .bat extension. Elsewhere chmod
		// makes the file executable for user and group.
		if (ProcessUtils.isWindows() || ProcessUtils.isConsumerWindows()) {
			tmpFile = File.createTempFile("localCmd", ".bat", new File(tmpdir));
		} else {
			tmpFile = File.createTempFile("localCmd", ".tmp", new File(tmpdir));
			ChildProcess child = new ChildProcess("chmod ug+x " + tmpFile.getAbsolutePath(), "");
			child.execute();
		}

		// Write to file
		FileWriter fw = new FileWriter(tmpFile);
		try {
			// Command and arguments are joined by one space, so empty arguments leave a trailing
			// space.
			fw.write(command + " " + arguments);
		} finally {
			fw.close();
		}
		return tmpFile;
	}

    /**
     * Set varying types of arguments for command executed later.
     * Throws UnsupportedOperationException if an unsupported key is supplied.
     * @param name The key to change
     * @param value The replacement value
     */
	@Override
	public void setArgument(Argument name, Object value) {
		switch (name) {
			case ENVIRONMENT:
				env = (String)value;
				break;
			case START_DIR:
				dir = (String)value;
				break;
			case TIMEOUT:
				// Unlike the HPOM executor, any Integer is accepted here, including zero or
				// negative values, and it is widened to long.
				timeout = (Integer)value;
				break;
			case RETURN_IMMEDIATELY:
				returnImmediately = (Boolean)value;
				break;
			default:
				throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
		}
	}

	/**
	 * Returns a constant String "local" for the protocolName
	 */
	@Override
	public String getProtocolName() {
		return "local";
	}

	/**
	 * Returns the Type of this executor
	 */
	@Override
	public Type getType() {
		return Type.LOCAL;
	}

	/**
	 * Passing anything other than a local host and empty credentials throws an exception.
	 * @param address the hostname to be contacted
	 * @param username unused
	 * @param password unused
	 * @param privateKeyFile unused
	 */
	@Override
	public void setRemoteCredentials(Address address, String username,
			String password, String privateKeyFile)
			throws UnsupportedOperationException {
		// toString() includes any resolved or default port, so "localhost:22" is rejected. Only ""
		// or exactly "localhost" passes.
		String addr = address.toString();
		if (!(addr.isEmpty() || addr.equals("localhost"))) {
			throw new UnsupportedOperationException(getProtocolName() + " only allows an empty host or localhost.");
		}
		// Each credential must be null or empty; any value is rejected rather than ignored.
		if (!StringUtils.isEmpty(username)) {
			throw new UnsupportedOperationException(getProtocolName() + " does not allow the username to be set.");
		}
		if (!StringUtils.isEmpty(password)) {
			throw new UnsupportedOperationException(getProtocolName() + " does not allow the password to be set.");
		}
		if (!StringUtils.isEmpty(privateKeyFile)) {
			throw new UnsupportedOperationException(getProtocolName() + " does not allow the privateKeyFile to be set.");
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public void setActionRegistry(IActionRegistry registry) {
	}
}
