/*
 * Shared constant values; ActionAdapter extends this class, so it and its subclasses use them
 * without qualification.
 */
package com.hp.oo.content.actions.common;

public class Constants {
		
	public static final String HTTPS = "https";
	public static final String HTTP = "http";
	
	public static final String RESPONSEPASSED = "success";
	public static final String RESPONSEFAILED = "failure";
	
	/**
	 * Return codes: FAILED is -1 and PASSED is 0; ActionAdapter pairs them with the "failure" and
	 * "success" responses.
	 */
	public static final int FAILED = -1;
	public static final int PASSED = 0;
	
	public static final String DEFAULT_PROMPT = "";
	
	public static final boolean ENCRYPTED = true;
	public static final boolean NOT_ENCRYPTED = false;
	
	public static final boolean REQUIRED = true;
	public static final boolean NOT_REQUIRED = false;
	
	/**
	 * Common input and output names; RETURNRESULT is the default result field and the output that
	 * carries an exception message.
	 */
	public static final String HOST			= "host";
	public static final String PASSWORD		= "password";
	public static final String PROTOCOL		= "protocol"; 
	public static final String RETURNRESULT = "returnResult";
	public static final String USERNAME		= "username";
	public static final String TIMEOUT		= "timeout"; 
	public static final String PORT			= "port";

}
