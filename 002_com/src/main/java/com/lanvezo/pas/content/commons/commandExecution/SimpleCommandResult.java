/*
 * Holds the output, error text, exception text and return code of one command; the executors in
 * this package fill the package-private fields directly. Each getter, when its value is null,
 * either throws UnsupportedOperationException or returns a fallback, as chosen by throwIfUnknown.
 */
package com.lanvezo.pas.content.commons.commandExecution;

public class SimpleCommandResult
  implements ICommandResult
{
  String out;
  String err;
  String exception;
  Integer returnCode;

  public SimpleCommandResult(String stdout, String stderr, Integer code)
  {
    this.returnCode = code;
    this.out = stdout;
    this.err = stderr;
  }

  public SimpleCommandResult(String stdout, String stderr, String exceptionOutput, Integer code) {
    this.returnCode = code;
    this.out = stdout;
    this.err = stderr;
    this.exception = exceptionOutput;
  }

  /**
   * Joins output and error with a newline. A null error leaves only the output, while a null
   * output with error text gives a leading newline: null and "x" yield "\nx".
   */
  public String getCompleteOutput(boolean throwIfUnknown) throws UnsupportedOperationException {
    if (throwIfUnknown) {
      if ((null == this.out) && (null == this.err)) {
        throw new UnsupportedOperationException("No output or error stream could be retrieved");
      }
    }

    String combined = "";
    if (null != this.out)
      combined = combined + this.out;
    if (null != this.err)
    {
      combined = combined + "\n" + this.err;
    }
    return combined;
  }

  /**
   * A missing code reads as 0 when throwIfUnknown is false, the same value as success.
   */
  public int getReturnCode(boolean throwIfUnknown) throws UnsupportedOperationException {
    if (null == this.returnCode) {
      if (throwIfUnknown) {
        throw new UnsupportedOperationException("No return Code could be retrieved");
      }

      return 0;
    }

    return this.returnCode.intValue();
  }

  public String getStandardError(boolean throwIfUnknown) throws UnsupportedOperationException {
    if (null == this.err) {
      if (throwIfUnknown) {
        throw new UnsupportedOperationException("No Error stream could be retrieved");
      }

      return "";
    }

    return this.err;
  }

  public String getStandardOutput(boolean throwIfUnknown) throws UnsupportedOperationException {
    if (null == this.out) {
      if (throwIfUnknown) {
        throw new UnsupportedOperationException("No output could be retrieved");
      }
      return "";
    }

    return this.out;
  }

  public String getExceptionOutput(boolean throwIfUnknown) throws UnsupportedOperationException
  {
    if (null == this.exception) {
      if (throwIfUnknown) {
        throw new UnsupportedOperationException("No exception output could be retrieved");
      }
      return "";
    }

    return this.exception;
  }
}
