/*
 * Holds a copy of a configuration element whose attribute names are lowercased, so attribute
 * access is case-insensitive through the lowercasing accessors. Subclasses give their tag name
 * through getElementName and handle children by overriding processChildElement, which init calls
 * once per child. toXML rebuilds an element from the stored attributes and text only.
 */
package com.lanvezo.pas.content.commons.xml;

import com.lanvezo.pas.content.commons.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class XMLConfigBean {

	protected Element element;

	protected String text;

	protected XMLConfigBean() {
	}

	protected XMLConfigBean(Element element) {
		this();
		processElement(element);
	}

	public XMLConfigBean(Document document) {
		this(document.getRootElement());
	}

	public XMLConfigBean(File toRead) throws JDOMException, IOException {
		this(XMLUtil.read(toRead));
	}

	protected void processElement(Element element) {
		// Cloning keeps the caller's tree unchanged while attributes are replaced with lowercased
		// copies; new attributes carry no namespace, only local name and value.
		this.element = (Element) element.clone();
		List<Attribute> newAttributes = new ArrayList<Attribute>();
		for (Object o : element.getAttributes()) {
			Attribute a = (Attribute) o;
			newAttributes.add(new Attribute(a.getName().toLowerCase(), a
					.getValue()));
		}
		this.element.setAttributes(newAttributes);
		// Direct text of the element only, not text of its children.
		text = element.getText();

	}

	protected void init() {
		for (Object o : element.getChildren()) {
			Element child = (Element) o;
			processChildElement(child);
		}
	}

	protected String getElementName() {
		return "project";
	}

	/**
	 * Lowercasing the lookup matches the stored names, so "Name" finds an attribute written as
	 * NAME.
	 */
	public String getAttribute(String name) {
		return element.getAttributeValue(name.toLowerCase());
	}

	protected void setAttribute(String name, String value) {
		this.element.setAttribute(name.toLowerCase(), value);
	}

	protected void removeAttribute(String name) {
		element.removeAttribute(name.toLowerCase());
	}

	/**
	 * Default throws for any child, so a subclass that calls init on an element with children must
	 * override this.
	 */
	protected void processChildElement(Element child) {
		throw new RuntimeException("Unknown Element: " + element.getName());
	}

	protected Element toXMLElement() {
		// Child elements are not written; subclasses that need them must add them to the returned
		// element.
		Element me = new Element(getElementName());
		for (Object o : element.getAttributes()) {
			Attribute a = (Attribute) o;
			me.setAttribute(a.getName(), a.getValue());
		}
		me.setText(text);
		return me;
	}

	public String toXML() {
		Document d = new Document(toXMLElement());
		return new XMLOutputter().outputString(d);
	}
}
