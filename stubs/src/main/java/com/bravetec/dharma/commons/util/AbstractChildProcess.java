package com.bravetec.dharma.commons.util;

/**
 * Stand-in for the maker's other library: the outcome of a child process.
 */
public abstract class AbstractChildProcess
{
    public static class ExecResult
    {
        private final String stdout;
        private final String stderr;
        private final int exitCode;
        private final boolean timeout;

        ExecResult(String stdout, String stderr, int exitCode, boolean timeout)
        {
            this.stdout = stdout;
            this.stderr = stderr;
            this.exitCode = exitCode;
            this.timeout = timeout;
        }

        public String getStdout()
        {
            return stdout;
        }

        public String getStderr()
        {
            return stderr;
        }

        public int getExitCode()
        {
            return exitCode;
        }

        /** True when the process was stopped because it outran its time. */
        public boolean isTimeout()
        {
            return timeout;
        }
    }
}
