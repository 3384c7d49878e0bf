package com.lanvezo.pas.content.commons.commandExecution;

public class Address {
	/**
	 * Fields start as "" so a null constructor argument leaves them empty. parse() and the
	 * isEmpty() calls therefore never see null.
	 */
	String host = "", port = "", defaultPort = "";
	String resolvedPort;
	String bareHost;
	
    /**
     * Create an instance of Address and decompose the host based on if a port has been set in the host.
     * 
     * @param host to decompose
     */
    public Address(String host) {
    	this(host, null, null);
    }

    /**
     * Create an instance of Address with the host and port.
     * If the port is set, that is used, otherwise the
     * port contained in the host, if any.
     * 
     * @param host Host.
     * @param port Port.
     */
    public Address(String host, String port) {
    	this(host, port, null);
    }

    /**
     * Create an instance of Address with the host, defaultPort, and port.
     * If the port parameter is set, that is used, otherwise the
     * port contained in the host and then the defaultPort will be used.
     * 
     * @param host Host.
     * @param port Port.
     * @param defaultPort Default port.
     */
    public Address(String host, String port, String defaultPort) {
    	if (host != null) {
    		this.host = host;
    	}
    	if (port != null) {
    		this.port = port;
    	}
    	if (defaultPort != null) {
    		this.defaultPort = defaultPort;
    	}
    	parse();
    }
    
    /**
     * Return host:port in a string
     */
    public String toString()
    {
        if (resolvedPort.isEmpty()) {
        	return bareHost;
        }
        return bareHost + ":" + resolvedPort;
    }

    /**
     * Return host:port in a string using a custom default port.
     * @param newDefaultPort New default port, used if present and no port was resolved when the object was constructed.
     */
    public String toString(String newDefaultPort)
    {
    	String portToUse = resolvedPort;
    	// This applies only when nothing resolved at construction. Address("srv").toString("22")
    	// gives "srv:22", while Address("srv:23").toString("22") keeps "srv:23".
    	if (portToUse.isEmpty() && newDefaultPort != null && !newDefaultPort.isEmpty()) {
    		portToUse = newDefaultPort;
    	}
        if (portToUse.isEmpty()) {
        	return bareHost;
        }
        return bareHost + ":" + portToUse;
    }

    /**
     * Returns the host without the appended port, if any.
     * @return the bare host String
     */
    public String getBareHost()
    {
    	return bareHost;
    }

    /**
     * Returns the resolved port defined in this object.
     * This will be the port if present, otherwise the default port.
     * @return the port
     */
    public String getPort()
    {
    	return resolvedPort;
    }

    /**
     * Splits the host string into the bare host and a port.  An explicitly
     * set port takes precedence over one in the host string; if neither
     * is present the default port is used.
     */
    void parse()
    {
        if (!host.contains(":"))
        {
            bareHost = host;
            resolvedPort = port; 
        }
        else
        {
            // A limit of 2 splits at the first colon only, e.g. "srv:22" gives "srv" and "22", and
            // "srv:22:x" gives "srv" and "22:x".
            String[] pieces = host.split(":",2);
            bareHost = pieces[0];
            if (!port.isEmpty()) {
                resolvedPort = port; 
            }
            else resolvedPort = pieces[1];
        }
        // resolvedPort is never null, but it stays "" when the port, the host and the default all
        // lack one.
        if (resolvedPort.isEmpty()) {
        	resolvedPort = defaultPort;
        }
    }
}
