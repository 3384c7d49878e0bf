/*
 * Callback the template walk calls at each input point: process for each simple element, given the
 * element and only its name prefix, and processAttribute for each attribute valued '?', given the
 * element's full name.
 */
package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

public abstract class InputOperation {

	public abstract boolean process (Map<String, String> inputs, Element element, String name) throws Exception ;
	
	public abstract void processAttribute (Map<String, String> inputs, Attribute element, String name) throws Exception ;
	
	/**
	 * If true, an array with no numbered inputs is still walked once as index 0.
	 */
	public abstract boolean descendUndefined ();

	protected String resolve (Map<String, String> inputs, String name)
	{
		return TemplateInputAnalyzer.resolve( inputs, name );
	}
	
	protected String getInputName (Attribute e, String beginning)
	{
		return TemplateInputAnalyzer.getInputName( e, beginning );
	}
	
	protected String getInputName (Element e, String beginning)
	{
		return TemplateInputAnalyzer.getInputName( e, beginning );
	}
	
	/**
	 * If true, an optional element that initialized nothing is commented out.
	 */
	public abstract boolean trimNullOptional ();
}
