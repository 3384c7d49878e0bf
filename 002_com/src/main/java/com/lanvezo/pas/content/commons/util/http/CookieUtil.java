/*
 * Converts commons-httpclient cookies to and from ten-element string arrays and back, so a cookie
 * list can be held as a String[][] and rebuilt later. fromCookie and toCookie use the same fixed
 * index layout, and the array helpers apply them row by row.
 */
package com.lanvezo.pas.content.commons.util.http;

import java.util.Date;

import org.apache.commons.httpclient.Cookie;

public class CookieUtil 
{

    /*
     * Serializes a cookie into a string array so it can be stored in the
     * session context between calls.
     */
    public static String[] fromCookie(Cookie c)
    {
    	// Index layout shared with toCookie: 0 name, 1 value, 2 domain, 3 path, 4 expiry millis, 5
    	// secure, 6 domain-specified, 7 path-specified, 8 version, 9 comment.
    	String[] encoded = new String[10];
    	encoded[0] = c.getName();
    	encoded[1] = c.getValue();
    	encoded[2] = c.getDomain();
    	encoded[3] = c.getPath();
    	Date d = c.getExpiryDate();
    	// A session cookie with no expiry is written as the text "null", which toCookie turns back
    	// into a null date.
    	encoded[4] = (d == null) ? "null" : String.valueOf(d.getTime());
    	encoded[5] = "" + c.getSecure();
    	encoded[6] = "" + c.isDomainAttributeSpecified();
    	encoded[7] = "" + c.isPathAttributeSpecified();
    	encoded[8] = "" + c.getVersion();
    	// String concatenation turns a null comment into "null", and toCookie maps that text back
    	// to null.
    	encoded[9] = "" + c.getComment();
        return encoded;
    }
    

    public static String[][] fromCookies(Cookie[] c)
    {
    	// Each row is then replaced by the array that fromCookie returns.
    	String[][] s = new String[c.length][6];
        for (int count = 0; count < c.length; count++)
        {
        	s[count] = fromCookie(c[count]);
        }
        return s;
    }
    
    public static Cookie[] toCookies(String[][] s) throws Exception
    {
        Cookie[] c = new Cookie[s.length];
        for (int count = 0; count < c.length; count++)
        {
        	c[count] = toCookie(s[count]);
        }
        return c;
    }
    
    /**
     * Rebuilds a cookie from the layout that fromCookie writes, and throws a plain Exception for
     * any array that does not have exactly ten elements.
     */
    public static Cookie toCookie(String[] encoded) throws Exception
    {
        if (encoded.length != 10)
        {
            throw new Exception("Malformed cookie: length = "+encoded.length);
        }
        String name = encoded[0];
        String value = encoded[1];
        String domain = encoded[2];
        String path = encoded[3];
        String comment = "null".equals(encoded[9]) ? null : encoded[9];
        Date expires = null;
        boolean secure = false;
        boolean isDomainAttributeSpecified = false;
        boolean isPathAttributeSpecified = false;
        int version = 0;
        try
        {
        	// Long.parseLong and Integer.parseInt throw on bad text, and the catch wraps that as
        	// "Malformed cookie". Boolean.parseBoolean never throws; any text other than "true"
        	// (case ignored) gives false.
        	expires = "null".equals(encoded[4]) ? null : new Date(Long.parseLong(encoded[4]));
            secure = Boolean.parseBoolean(encoded[5]);
            isDomainAttributeSpecified = Boolean.parseBoolean(encoded[6]);
            isPathAttributeSpecified = Boolean.parseBoolean(encoded[7]);
            version = Integer.parseInt(encoded[8]);
        }
        catch (Exception e)
        {
            throw new Exception("Malformed cookie: "+e.getMessage());
        }
        // The constructor takes only some of the fields, so the setters below reapply every stored
        // value, including the two attribute-specified flags, which the constructor does not
        // accept.
        Cookie c = new Cookie(domain, name, value, path, expires, secure);
        c.setName(name);
        c.setValue(value);
        c.setDomain(domain);
        c.setPath(path);
        c.setComment(comment);
        c.setVersion(version);
        c.setDomainAttributeSpecified(isDomainAttributeSpecified);
        c.setPathAttributeSpecified(isPathAttributeSpecified);
        c.setSecure(secure);
        c.setExpiryDate(expires);
        return c;
    }
}
