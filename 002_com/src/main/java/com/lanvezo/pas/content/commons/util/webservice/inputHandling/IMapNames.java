package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import java.util.ArrayList;

/**
 * Converts '|'-joined input paths into shorter display names and back.
 */
public interface IMapNames {
	/**
	 * The names of the map without the | characters in proper order
	 * @return
	 */
	public ArrayList<String> getPrettyNames();
	
	/**
	 * The description of the input with the given pretty name
	 * @return
	 */
	public String getDescription( String prettyName );
	
	/**
	 * Text pairing original and pretty names; see MapNames for the format.
	 */
	public String getInputMap();
}
