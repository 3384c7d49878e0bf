/*
 * Parses XML into a JDOM document with external general and parameter entities switched off, then
 * applies caller-supplied SAX feature settings through XMLSecurityCommons.setFeatures. The feature
 * string is parsed there and an empty one leaves the defaults alone. readResource finds the bytes
 * by trying, in turn, the class loader, a class-relative resource, an absolute resource, and
 * finally a file path.
 */
package com.lanvezo.pas.content.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;

public class XMLSecurityUtil {
	public static Document read(InputStream toRead, String features) throws IOException, JDOMException, SAXException {
		
		SAXBuilder s = new SAXBuilder();
		// Defaults are set before the caller's features so a caller entry for the same name wins.
		s.setFeature("http://xml.org/sax/features/external-general-entities", false);
		s.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		//code to prevent XML vulnerabilities
		XMLSecurityCommons.setFeatures(s, features);
		
		
		return s.build(toRead);
	}

	public static Document read(String toRead, String features) throws IOException, JDOMException, SAXException {
		
		SAXBuilder s = new SAXBuilder();
		s.setFeature("http://xml.org/sax/features/external-general-entities", false);
		s.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		//code to prevent XML vulnerabilities
		XMLSecurityCommons.setFeatures(s, features);
		
		StringReader reader = new StringReader(toRead);
		return s.build(reader);
	}

	public static Document readResource(String path, String features) throws JDOMException, IOException, SAXException {
		InputStream is = null;

		// Resources are looked up through XMLUtil's class and loader, so paths resolve as they do
		// in XMLUtil.readResource.
		URL resolved = XMLUtil.class.getClassLoader().getResource(path);
		if (resolved != null) {
			is = resolved.openStream();
		}

		if (is == null) {
			is = XMLUtil.class.getResourceAsStream(path);
		}

		if (is == null) {
			is = XMLUtil.class.getResourceAsStream("/" + path);
		}

		// Last resort is the file system; a missing file throws FileNotFoundException.
		if (is == null) {
			File f = new File(path);
			is = new FileInputStream(f);
		}

		return read(is, features);
	}
	
}
