/*
 * Reads XML into JDOM documents from streams, strings, files and class path resources, always with
 * both external entity features off and the empty-input resolver installed. write turns a document
 * or element back into text with a default XMLOutputter. walk applies a callback to every element
 * of a tree, which stripComments uses to drop comment nodes. translate converts a JDOM document to
 * dom4j by writing it out and reparsing the text.
 */
package com.lanvezo.pas.content.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
	/**
	 * Callback run by walk once for each element reached.
	 */
	public interface XMLElementOperation {
		public void process(Element e);
	}

	/**
	 * Resolves every external entity and DTD to empty text, so no file or URL is read.
	 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Preorder: op runs on an element before its child list is read, so children it removes are
	 * skipped and children it adds are visited; text and comment nodes are never passed to op.
	 */
	public static void walk(Element e, XMLElementOperation op) {
		op.process(e);
		for (Object o : e.getChildren()) {
			Element child = (Element) o;
			walk(child, op);
		}
	}

	public static void stripComments(Document xml) throws IOException,
			JDOMException {
		// Walking starts at the root element, so comments outside the root, such as one before it,
		// are kept.
		walk(xml.getRootElement(), new XMLElementOperation() {
			public void process(Element e) {
				//iterate over a copy so content can be removed while looping
				Iterator<Content> iter = new ArrayList<Content>(e.getContent())
						.iterator();
				while (iter.hasNext()) {
					Object curr = iter.next();
					if (curr instanceof Comment) {
						// Removes from the live element while the loop runs over the copied list.
						e.removeContent((Comment) curr);
					}
				}
			}
		});
	}

	/**
	 * Any DOCTYPE in the written text resolves to empty input through the same resolver.
	 */
	public static org.dom4j.Document translate(Document jdom) throws IOException, DocumentException{
		// The tree is serialized to text and reparsed by dom4j, which resolves no external entity
		// or DTD kept in the tree.
		StringReader str=new StringReader(write(jdom));
		SAXReader reader= new SAXReader();
		reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		return reader.read(str);
	}
	
	/**
	 * Parses with read(String), so the same entity settings apply before comments are removed.
	 */
	public static String stripComments(String xml) throws IOException,
			JDOMException {
		Document d = read(xml);
		stripComments(d);
		return write(d);
	}

	public static Document read(InputStream toRead) throws IOException,
			JDOMException {
		SAXBuilder s = new SAXBuilder();
		// Both kinds of external entity are turned off before building. The builder turns general
		// ones back on to expand entities, so the resolver keeps them from being read.
		s.setFeature("http://xml.org/sax/features/external-general-entities", false);
		s.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		s.setEntityResolver(NO_EXTERNAL_ENTITIES);
		return s.build(toRead);
	}

	public static Document read(String toRead) throws IOException,
			JDOMException {
		SAXBuilder s = new SAXBuilder();
		s.setFeature("http://xml.org/sax/features/external-general-entities", false);
		s.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		s.setEntityResolver(NO_EXTERNAL_ENTITIES);
		StringReader reader = new StringReader(toRead);
		return s.build(reader);
	}

	public static Document readResource(String path) throws JDOMException,
			IOException {
		InputStream is = null;

		// Order of lookup: class loader resource, class-relative resource, absolute resource with
		// a leading slash, then file.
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

		// A path found nowhere else is opened as a file; a missing file throws
		// FileNotFoundException.
		if (is == null) {
			File f = new File(path);
			is = new FileInputStream(f);
		}

		return read(is);
	}

	public static Document read(File xmlFile) throws JDOMException, IOException {
		// Goes through read(InputStream) so files get the same entity settings.
		InputStream is = new FileInputStream(xmlFile);
		return read(is);
	}

	/**
	 * A document is written with its XML declaration; the element overload below writes the
	 * element alone.
	 */
	public static String write(Document xml) throws IOException {
		StringWriter write = new StringWriter();
		XMLOutputter x = new XMLOutputter();
		x.output(xml, write);

		return write.getBuffer().toString();
	}

	public static String write(Element xml) throws IOException {
		StringWriter write = new StringWriter();
		XMLOutputter x = new XMLOutputter();
		x.output(xml, write);

		return write.getBuffer().toString();
	}

}
