/*
 * Tells commons-httpclient never to retry a failed method execution itself, whatever the exception
 * or attempt count.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;

public class HttpRetryHandler implements HttpMethodRetryHandler {
	public boolean retryMethod(HttpMethod method,IOException exception,int executionCount) {
		return false;
	}
}
