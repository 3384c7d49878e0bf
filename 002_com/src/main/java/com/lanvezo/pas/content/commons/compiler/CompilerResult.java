package com.lanvezo.pas.content.commons.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * General <code>class</code> can be used to add and retrieve compiler messages.
 * Base this class keeps track of whether it is complete or not, as well as holds the compiler messages.
 * 
 *
 */
public class CompilerResult {

	public static final String MSG_PASSED = "Compile completed successfully.";
	public static final String MSG_FAILED = "Compile failed to complete.";
	
	/**
	 * Map of with <code>String</code> key type and <code>Collection</code> of <code>String</code> values.
	 */
	private LinkedHashMap<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();

	private boolean complete;

	/**
	 * Package-private, so results are built only by compilers in this package.
	 */
	CompilerResult(boolean completed) {
		this.complete = completed;
	}
	
	/**
	 * Adds a message to the compiler results.
	 * 
	 * @param type the type of the messages
	 * @param messages collection of <code>String</code> messages
	 */
	void add(String type, Collection<String> messages) {
		// put replaces any earlier messages stored under the same type rather than appending.
		map.put(type, messages);
	}

	/**
	 * Adds a message to the compiler results.
	 * 
	 * @param type the type of the message
	 * @param message message to be added
	 */
	void add(String type, String message) {
		Collection<String> messages = new ArrayList<String>(1);
		messages.add(message);
		map.put(type, messages);
	}
	
	/**
	 * Returns the live map, so changes made by callers alter this result.
	 */
	public Map<String, Collection<String>> getMessages() {
		return this.map;
	}
	
	/**
	 * Retrieves the types of the compiler messages.
	 * 
	 * @return a <code>Collection</code> of the different types of compiler messages
	 */
	public Collection<String> getMessageTypes() { 
		return this.map.keySet();
	}

	/**
	 * Retrieve the messages with a specific type.
	 * 
	 * @param type the type of the messages to be retrieved.
	 * @return a <code>Collection</code> of the messages of the specified type.
	 */
	public Collection<String> getMessages(String type) {
		// Returns null for a type that was never added.
		return this.map.get(type);
	}

	public boolean compileSucceeded() {
		return this.complete;
	}

	/**
	 * Creates a formatted <code>String</code> of the messages.
	 * 
	 * @return a printable string of the messages.
	 */
	@Override
	public String toString() {
		// The first line is the pass/fail text, then each type in insertion order, e.g.
		// "---Compiler output---" followed by tab-indented messages.
		String formatted = compileSucceeded() ? MSG_PASSED : MSG_FAILED;
		Collection<String> keys = getMessageTypes();
		Iterator<String> iter = keys.iterator();

		while (iter.hasNext()) {
			String type = iter.next();
			formatted += "\n---" + type + "---";
			Iterator<String> messages = getMessages(type).iterator();
			while (messages.hasNext()) {
				formatted += "\n\t" + messages.next();
			}
		}

		return formatted;
	}
}
