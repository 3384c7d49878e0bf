/*
 * Loads eight property sets once, when the class is first initialized, each from a .properties
 * resource and kept in a static field for the rest of the program.
 */
package com.bravetec.content.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropsLoader {
	
	public static final Properties ACTIONDESCRIPTIONS = getProps("ActionDescriptions");
	public static final Properties RETURNCODES = getProps("ReturnCodes");
	public static final Properties RESPONSES = getProps("Responses");
	public static final Properties RETURNRESULTS = getProps("ReturnResults");
	public static final Properties JUNIT = getProps("JUNIT");
	public static final Properties DEFAULT = getProps("Default");
	public static final Properties INPUTS = getProps("Inputs");
    public static final Properties ERRORMESSAGES = getProps("ErrorMessages");
	
	/**
	 * The name is relative, so getResourceAsStream looks in this class's package, e.g. "Inputs"
	 * becomes com/bravetec/content/properties/Inputs.properties; on an IOException the trace is
	 * printed and whatever was loaded is returned.
	 */
	private static Properties getProps( String strPropType ) {
		Properties props = new Properties();
		
		try (InputStream in = PropsLoader.class.getResourceAsStream(strPropType+".properties")) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return props;
	}
}
