package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: an action's result entries, return code and exception
 * text (null when none).
 */
public class ActionResult extends Map
{
    private int returnCode;
    private String exception;

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    public String getException()
    {
        return exception;
    }

    public void setException(String exception)
    {
        this.exception = exception;
    }
}
