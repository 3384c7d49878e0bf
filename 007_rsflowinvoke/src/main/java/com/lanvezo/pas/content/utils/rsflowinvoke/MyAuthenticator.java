/*
 * Supplies one fixed user name and password to java.net's Authenticator whenever a password is
 * requested, whichever host or scheme asks.
 */
package com.lanvezo.pas.content.utils.rsflowinvoke;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class MyAuthenticator extends Authenticator {
	private String user = "";
	private String pass = "";

	public MyAuthenticator(String uname,String passwd) {
		user = uname;
		pass = passwd;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user,pass.toCharArray());
	}
}
