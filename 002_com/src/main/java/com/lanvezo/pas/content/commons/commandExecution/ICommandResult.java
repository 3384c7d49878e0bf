package com.lanvezo.pas.content.commons.commandExecution;

/**
 * Interface used to get information about the result of an executed command.
 * The parameter is used to determine if the client wants verbose (true) or
 * terse (false) information.
 *
 * <p>If a specific protocol implementation or operating system doesn't support
 * one parameter value the UnsupportedOperationException exception will be thrown to notify
 * the creator of the action that the type of call is not supported.</p>
 */
public interface ICommandResult {
    /**
     * Every getter takes the same verbose flag. An implementation may reject either value with
     * UnsupportedOperationException instead of answering.
     */
    public int getReturnCode(boolean verbose) throws UnsupportedOperationException;
    public String getStandardOutput(boolean verbose) throws UnsupportedOperationException;
    public String getStandardError(boolean verbose) throws UnsupportedOperationException;
    public String getCompleteOutput(boolean verbose) throws UnsupportedOperationException;
    public String getExceptionOutput(boolean verbose) throws UnsupportedOperationException;
}
