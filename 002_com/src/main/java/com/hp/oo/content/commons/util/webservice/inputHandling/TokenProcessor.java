package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * <p>This class denotes an object that can be used with the SoapTemplateAnalyzer to walk a template
 *     and process each value as needed based on the lifecycle event.</p>
 * <p>There is no locking here and care should be taken to prevent multi-threaded access as multiple instances will be required as needed</p>
 */
abstract class TokenProcessor<T> {
    /**
     * Set by each subclass constructor, and used to build full input names.
     */
    char delimiter;
    /**
     *
     * <p>Processes a simple element based on the specific design of the inheriting class</p>
     *
     * @param inputs The map where processing information is stored.
     * @param element The element currently being processed
     * @param beginning The prefix for all full names for elements that are being processed
     * @return           True if the element had content, false otherwise
     * @throws Exception Denotes failure in processing the element and should halt further processing
     */
    public abstract boolean process(Map<String, T> inputs, Element element, String beginning) throws Exception;

    /**
     * <p>Processes an attribute based on the specific design of the inheriting class with the same parameters as {@code process} is provided, except for the element
     * which is an individual attribute</p>
     *
     * @param element The element currently being processed
     */
    public abstract void processAttribute(Map<String, T> inputs, Attribute element, String beginning) throws Exception;

    /**
     * <p>Some implementations can choose to dig deeper into a non-existent array than others, this method allows an implementation to do so if it chooses</p>
     *
     * @return True if an array without any defined inputs shall still be processed as its 0th element, false otherwise
     */
    public abstract boolean descendUndefined();

    /**
     * <p>This function is a convenience function to look up the value of a field</p>
     * <p>If string is not defined for a field then resolve will return the empty string</p> 
     *
     * @param inputs The instance of a map that stores the results of the routine
     * @param name   The name of the field to resolve
     * @return The contents of the given field name from inputNames, or the empty string if that field
     * is not found
     */
    protected String resolve(Map<String, String> inputs, String name) {
        // A stored null and a missing key both resolve to the empty string.
        String value = inputs.get(name);
        if (value == null) {
            value = ""; //TODO: rethink these values for good error messages
        }
        return value;
    }

    /**
     * @return The full name of this attribute, does not guarantee uniqueness
     */
    protected String getInputName(Attribute e, String beginning) {
        return AnalyzerUtils.getInputName(e, beginning, delimiter);
    }

    /**
     * @return The full name of this element, does not guarantee uniqueness
     */
    protected String getInputName(Element e, String beginning) {
        return AnalyzerUtils.getInputName(e, beginning, delimiter);
    }

    /**
     * True to turn optional elements that got no input into comments.
     */
    public abstract boolean trimNullOptional();
    /**
     * @return The delimiter character used by this instance.
     */
    public char getDelimiter() {
        return delimiter;
    }

}
