/*
 * Turns '|'-separated template input paths into short, dot-separated names that clash neither with
 * each other nor with the operation's own parameter names, and keeps the way back to the
 * originals. The constructor splits each key into parts, beautify renames or shortens each entry
 * of that part map, and concat rebuilds a pretty-name-to-original map sorted by pretty name.
 * getDescription and getInputMap translate through that map.
 */
package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MapNames implements IMapNames {
	/**
	 * Names no pretty name may take; seeded from OP_INPUTS and grown by generalize with each short
	 * name found to collide.
	 */
	ArrayList<String> forbidden;
	/**
	 * Pretty name to original key; built by concat as a TreeMap, so iteration is sorted by pretty
	 * name.
	 */
	Map<String, String> inputMap;
	Map<String, String> originalDescriptionMap;
	
	public static final String OPMAP = "opMap";
	public static final String INPUTMAP = "inputMap";
	public static final String TEMPLATE = "xmlTemplate";
	public static final String TYPE = "contentType";
	public static final String VERSION = "BRAVETEC_WSW_VERSION";
	public static final String DOCUMENT = "document";
	public static final String SENDNULLCOMPLEX = "trimNullComplexTypes";
	public static final String SENDNULLOPTIONAL = "trimNullOptionalTypes";
	
	public static final String[] OP_INPUTS =
	{
		TEMPLATE, "url", INPUTMAP, OPMAP, "username", "password", TYPE, 
		SENDNULLCOMPLEX, VERSION, "useCookies", "trustAllRoots", "timeout", 
		"proxy", "proxyPort", "proxyUsername", "proxyPassword", "keystore", 
		"keystorePassword", "postDocument", "header_SOAPAction", "header_soapaction", "header_soapAction", SENDNULLOPTIONAL
	};
	
	public Map<String, String> getMap()
	{
		return this.inputMap;
	}
	
	public ArrayList<String> getPrettyNames ()
	{
		ArrayList<String> names = new ArrayList<String>();
		Iterator<String> iter = inputMap.keySet().iterator();
		while ( iter.hasNext() ) names.add( iter.next() );
		return names;
	}
	
	/**
	 * Returns null for an unknown pretty name, otherwise the description stored under its original
	 * key.
	 */
	public String getDescription ( String prettyName )
	{
		String source = inputMap.get( prettyName );
		if ( source == null ) return source;
		return originalDescriptionMap.get( source );
	}
	
	/**
	 * One original=pretty line per renamed input, newline-separated, in pretty-name order; inputs
	 * that kept their name are left out, and the result is null when none was renamed.
	 */
	public String getInputMap ()
	{
		String map = null;
		Iterator<String> sourceKeys = inputMap.keySet().iterator();
		while ( sourceKeys.hasNext() )
		{
			String curr = sourceKeys.next();
			if ( !inputMap.get( curr ).equals( curr ))
			{
				if ( map == null ) map = "";
				else map += "\n";
				map += inputMap.get( curr ) + "=" + curr;
			}
		}
		return map;
	}
	
	public MapNames ( Map<String, String> namedDescriptions )
	{
		forbidden = new ArrayList<String>();
		for ( int count = 0; count < OP_INPUTS.length; count++ )
		{
			forbidden.add( OP_INPUTS[count] );
		}
		// forbidden must be filled before map runs, since beautify and generalize read and extend
		// it.
		inputMap = map( namedDescriptions.keySet().iterator() );
		originalDescriptionMap = namedDescriptions;
	}
	
	/**
	 * True if any of in[start..end) parses as an integer; reverse only changes the list's order,
	 * not the result.
	 */
	private boolean isArray( String[] in, int start, int end, boolean reverse )
	{
		ArrayList<String> names = new ArrayList<String>();
		for ( int count = start; count < end; count++ ) if ( reverse ) names.add( 0, in[count] ); else names.add( in[count] );
		return isArray( names );
	}
	
	private boolean isArray( ArrayList<String>  in )
	{
		Iterator<String> iter = in.iterator();
		while ( iter.hasNext() )
		{
			try {
				Integer.parseInt( iter.next() );
				return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}
	
	/**
	 * Joins the parts, last to first when reverse is set, with '|', gluing each numeric part onto
	 * the next non-numeric one: [c, b, 1] read in reverse gives b1|c.
	 */
	private String toString( ArrayList<String> in, boolean reverse )
	{
		String built =  null;
		Integer number = null;
		for ( int count = reverse ? in.size() - 1 : 0; count < in.size() && count >= 0;  count +=  reverse ? -1 : 1 )
		{
			String curr = in.get( count );
			try{
				number = Integer.parseInt( curr );
			} catch (Exception e)
			{
				if(  number != null )
				{
					curr += number;
					number = null;
				}
				String delimiter = "|";
				if ( built == null )
				{
					delimiter = "";
					built = "";
				}
				built += delimiter + curr;
			}
		}
		if ( number != null ) built += number;
		return built;
	}
	
	/**
	 * Replaces key with the shortest free trailing run of its parts. The first loop keeps every
	 * part after the last numeric one, so indexes stay in the name; the second adds earlier parts
	 * one at a time. Example: [a, 1, b, c] keeps c and b, stops at endStart 1, then adds 1 and
	 * tries b1|c.
	 */
	private String generalize( Map<String, String[]> mapping, String key )
	{
		String[] parts = mapping.remove( key );
		ArrayList<String> end = new ArrayList<String>();
		int endStart;
		for ( endStart = parts.length - 1;
				isArray( parts, 0, endStart, true ) &&
				endStart >= 0;
				endStart-- )
		{
			end.add( parts[endStart] );
		}
		for ( int count = endStart; count >= 0; count-- )
		{
			end.add( parts[count] );
			String endKey = toString(end, true);
			// A short name already held by another entry becomes forbidden, and that entry is
			// lengthened too, recursively.
			if ( mapping.containsKey( endKey ) )
			{
				forbidden.add( endKey );
				generalize( mapping, endKey );
			}
			if ( !forbidden.contains( endKey ) )
			{ // the shortest name not yet taken is used
				break;
			}
		}
		// If every suffix was forbidden, end holds all parts and the full name is used.
		mapping.put( toString( end, true ), parts );
		return toString( end, true );
	}
	
	private String getBestName( Map<String, String[]>  mapping, String key )
	{
		return generalize( mapping, key );
	}
	
	/**
	 * Three passes. Names equal to a forbidden one get '_' prefixes until free ("url" becomes
	 * "_url") and keep them. Other keys are shortened, but keys containing "=" are left
	 * unshortened. Finally '|' is turned into '.'.
	 */
	private void beautify( Map<String, String[]> mapping )
	{
		// Snapshot of the keys, because the loop renames entries in mapping.
		String[] keys = mapping.keySet().toArray( new String[0] );
		for ( int count = 0; count < keys.length; count++ )
		{
			String original = keys[count];
			while ( forbidden.contains( keys[count] ) )
			{
				String newName = "_" + keys[count];
				mapping.put( newName, mapping.remove( keys[count] ) );
				keys[count] = newName;
			}
			if ( keys[count].equals( original ) && !keys[count].contains( "=" ) )
			{
				getBestName( mapping, keys[count] );
			}
		}
		// Fresh snapshot for the second pass; a dotted name that would clash with an existing key
		// keeps its '|' form.
		keys = mapping.keySet().toArray( new String[0] );
		for ( int count = 0; count < keys.length; count++ )
		{
			String neater = delimReplace( keys[count] );
			if ( !mapping.containsKey( neater ) ) mapping.put( neater, mapping.remove( keys[ count ] ) );
		}
	}
	
	private String delimReplace ( String in )
	{
		return in.replaceAll( "\\|", "." );
	}
	
	/**
	 * Swaps keys and values into a sorted map; when two keys share a value, the one iterated last
	 * wins.
	 */
	public Map<String, String> flip( Map<String, String> in )
	{
		TreeMap<String, String> flipped = new TreeMap<String, String>();
		Iterator<String> iter = in.keySet().iterator();
		while ( iter.hasNext() )
		{
			String curr = iter.next();
			flipped.put(  in.get( curr ), curr );
		}
		return flipped;
	}
	
	/**
	 * Pretty name to original key, with toOrig rejoining the split parts using '|'.
	 */
	private TreeMap<String, String> concat ( Map<String, String[]> in )
	{
		TreeMap<String, String> flipped = new TreeMap<String, String>();
		Iterator<String> iter = in.keySet().iterator();
		while ( iter.hasNext() )
		{
			String curr = iter.next();
			flipped.put( curr, toOrig( in.get( curr ) ) );
		}
		return flipped;
	}
	
	private String toOrig(String[] in) {
		String out = "";
		for ( int count = 0; count < in.length; count++ )
		{
			if ( count > 0 ) out += "|";
			out += in[count];
		}
		return out;
	}
	
	private Map<String, String> map ( Iterator<String> names )
	{
		HashMap<String, String[]> mapped = new HashMap<String, String[]>();
		while (names.hasNext())
		{
			String curr = names.next();
			mapped.put( curr, curr.split( "\\|" ) );
		}
	
		beautify( mapped );
		return concat( mapped );
	}
}
