/*
 * Unchecked Error subclass with an optional message, so catch (Exception) blocks do not intercept
 * it.
 */
package com.lanvezo.pas.content.commons.util.http;

public class HttpClientError extends Error
{
    static final long serialVersionUID = 0;

    public HttpClientError()
    {
        super();
    }

    public HttpClientError(String msg)
    {
        super(msg);
    }
}
