/*
 * Holds the outcome of one BaseClient.execute call: the body text, the status code, the
 * milliseconds spent getting the response and reading the body, and the URI the request ended on.
 * The constructor is package-private, so only this package creates it.
 */
package com.lanvezo.pas.content.commons.util.http.impl;

public class BaseClientResponse 
{
	String doc;
	int responseCode;
	long responseTime;
	long loadTime;
	String url;
	
	BaseClientResponse(String document, int response, long responseTime, long pageLoadTime, String url)
	{
		this.doc = document;
		this.responseCode = response;
		this.responseTime = responseTime;
		this.loadTime = pageLoadTime;
		this.url = url;
	}
	
	public String getDocument()
	{
		return doc;
	}
	
	public int getResponse()
	{
		return responseCode;
	}
	
	public long getResponseTime()
	{
		return responseTime;
	}
	
	public long getLoadTime()
	{
		return loadTime;
	}
	
	public String getResolvedURL()
	{
		return url;
	}
}
