package com.lanvezo.pas.content.commons.util;

import com.bravetec.dharma.commons.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.dom4j.io.SAXReader;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Applies parser feature flags, given as text, to each of the supported parser types.
 */
public class XMLSecurityCommons {
	//features contains pairs of properties delimited by KEY_VALUE_SEPARATOR. Pairs are separated by ELEMENT_SEPARATOR
	public static final String ELEMENT_SEPARATOR = "\\n";
	/**
	 * Both separators are regexes passed to String.split. A key and value with two spaces between
	 * them split into three parts, and the line is rejected.
	 */
	public static final String KEY_VALUE_SEPARATOR = "\\s";
	
	/**
	 * Set the features specified in the String.
	 * 
	 * @param reader  The SAXReader instance
	 * @param features A string containing the features to be set
	 * @throws SAXNotRecognizedException 
	 * @throws SAXNotSupportedException 
	 */
	public static void setFeatures(SAXReader reader, String features) throws SAXException {
		// An empty features string leaves the parser's settings as they are.
		if (!StringUtils.isEmpty(features)) {
			Map<String, Boolean> featuresMap = parseFeatures(features);
	        Iterator<String> it = featuresMap.keySet().iterator();
			String key;
			while(it.hasNext()) {
				key = it.next();
				// Features are set in HashMap order, which is unspecified. A key given twice is
				// set once, with its last value.
				reader.setFeature(key, featuresMap.get(key));
			}
        }
	}
	
	/**
	 * Set the features specified in the String.
	 * 
	 * @param reader  The SAXBuilder instance
	 * @param features A string containing the features to be set
	 * @throws SAXNotRecognizedException 
	 * @throws SAXNotSupportedException 
	 */
	public static void setFeatures(SAXBuilder reader, String features) throws SAXException {
		if (!StringUtils.isEmpty(features)) {
			Map<String, Boolean> featuresMap = parseFeatures(features);
	        Iterator<String> it = featuresMap.keySet().iterator();
			String key;
			while(it.hasNext()) {
				key = it.next();
				reader.setFeature(key, featuresMap.get(key));
			}
        }
	}
	
	/**
	 * Set the features specified in the String.
	 * 
	 * @param reader  The SchemaFactory instance
	 * @param features A string containing the features to be set
	 * @throws SAXNotRecognizedException 
	 * @throws SAXNotSupportedException 
	 */
	public static void setFeatures(SchemaFactory reader, String features) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (!StringUtils.isEmpty(features)) {
			Map<String, Boolean> featuresMap = parseFeatures(features);
	        Iterator<String> it = featuresMap.keySet().iterator();
			String key;
			while(it.hasNext()) {
				key = it.next();
				reader.setFeature(key, featuresMap.get(key));
			}
        }
	}
	
	/**
	 * Set the features specified in the String.
	 * 
	 * @param reader  The DocumentBuilderFactory instance
	 * @param features A string containing the features to be set
	 * @throws ParserConfigurationException 
	 */
	public static void setFeatures(DocumentBuilderFactory reader, String features) throws ParserConfigurationException {
		if (!StringUtils.isEmpty(features)) {
			Map<String, Boolean> featuresMap = parseFeatures(features);
	        Iterator<String> it = featuresMap.keySet().iterator();
			String key;
			while(it.hasNext()) {
				key = it.next();
				reader.setFeature(key, featuresMap.get(key));
			}
        }
	}
	
    /**
     * Parses lines such as "name true\nother false" into a map. Boolean.valueOf turns anything but
     * "true" (any case) into false. A blank middle line or a line without exactly two parts throws
     * IllegalArgumentException before any feature is set. A trailing newline is dropped by split
     * and causes no error.
     */
    private static Map<String, Boolean> parseFeatures(String features) {
    	Map<String, Boolean> map = new HashMap<String, Boolean>();
    	String[] featuresList = features.split(ELEMENT_SEPARATOR);
    	for (String element:featuresList) {
    		String[] keyValue = element.split(KEY_VALUE_SEPARATOR);
    		if (keyValue.length == 2) {
    			map.put(keyValue[0], Boolean.valueOf(keyValue[1]));
    		} else {
    			throw new IllegalArgumentException("Wrong format for 'features' input field!");
    		}
    	}
    	return map;
    }
}
