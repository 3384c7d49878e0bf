package com.bravetec.dharma.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's other library: runs a command line as a child process and collects its
 * output. The command line is split at blanks outside double quotes; a backslash makes the next
 * character literal.
 */
public class ChildProcess extends AbstractChildProcess
{
    private final List<String> command = new ArrayList<String>();
    private Map<String, String> environment;
    private File directory;

    public ChildProcess(String commandLine, String arguments)
    {
        for (String word : StringUtils.splitQuoted(commandLine + " " + arguments, '"', " \t", '\\', true))
        {
            if (!word.isEmpty())
                command.add(word);
        }
    }

    /** The child's whole environment. */
    public void putEnv(Map<String, String> environment)
    {
        this.environment = new HashMap<String, String>(environment);
    }

    /** Puts dir in front of PATH; a blank dir leaves PATH as it is. */
    public void prependPath(String dir)
    {
        if (StringUtils.isBlank(dir))
            return;
        if (environment == null)
            environment = new HashMap<String, String>(System.getenv());
        String path = environment.get("PATH");
        environment.put("PATH", path == null ? dir : dir + File.pathSeparator + path);
    }

    /** Null keeps this process's working directory. */
    public void setCurrentWorkingDirectory(File directory)
    {
        this.directory = directory;
    }

    /** Runs the command and waits for its end. */
    public ExecResult execute() throws IOException
    {
        return execute(0);
    }

    /** Runs the command; one still running after timeoutMs (when above 0) is stopped. */
    public ExecResult execute(long timeoutMs) throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory);
        if (environment != null)
        {
            builder.environment().clear();
            builder.environment().putAll(environment);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        CompletableFuture<String> out = readAll(process.getInputStream());
        CompletableFuture<String> err = readAll(process.getErrorStream());

        try
        {
            boolean timedOut = false;
            if (timeoutMs > 0 && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
            {
                timedOut = true;
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            int exitCode = process.waitFor();
            return new ExecResult(out.join(), err.join(), exitCode, timedOut);
        }
        catch (InterruptedException e)
        {
            process.destroyForcibly();
            throw new InterruptedIOException("Interrupted while waiting for " + command);
        }
    }

    /** Read on a thread of its own, so a full pipe never waits on the other. */
    private static CompletableFuture<String> readAll(InputStream in)
    {
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                return new String(in.readAllBytes());
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }, task -> new Thread(task).start());
    }
}
