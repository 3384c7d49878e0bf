package com.lanvezo.pas.content.commons.util.http.impl;

import java.net.UnknownHostException;

import org.apache.commons.httpclient.NTCredentials;

public class WebPageCredentialReader
{
	public static NTCredentials GetNTCredentials(String host, String proxyUser, String proxyPass) throws UnknownHostException 
	{
		String proxyDomain = "";
		
		// A missing password becomes empty, so a user alone still gets credentials.
		if (proxyUser != null && proxyPass == null)
		{
			proxyPass = "";
		}

		if (proxyUser != null) 
		{
			//User name is good at this point
			String[] userCreds = proxyUser.split("\\\\");
			// Only exactly one backslash splits: "CORP\jo" gives domain "CORP" and user "jo";
			// otherwise the whole string stays the user with an empty domain.
			if(userCreds.length == 2)
			{
				proxyDomain = userCreds[0];
				proxyUser = userCreds[1];
			}

			return new NTCredentials(proxyUser, proxyPass, host, proxyDomain);
		}
		
		//username is null
		return null;
	}
}
