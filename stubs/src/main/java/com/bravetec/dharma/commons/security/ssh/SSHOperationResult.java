package com.bravetec.dharma.commons.security.ssh;

/**
 * Stand-in for the maker's other library: what an SSH operation gave back.
 */
public class SSHOperationResult
{
    private final String output;
    private final String error;
    private final int code;
    private final boolean timedOut;

    SSHOperationResult(String output, String error, int code, boolean timedOut)
    {
        this.output = output;
        this.error = error;
        this.code = code;
        this.timedOut = timedOut;
    }

    public String getOutput()
    {
        return output;
    }

    public String getError()
    {
        return error;
    }

    /** The command's exit status; -1 when none came back. */
    public int getCodeInt()
    {
        return code;
    }

    public boolean isTimedOut()
    {
        return timedOut;
    }
}
