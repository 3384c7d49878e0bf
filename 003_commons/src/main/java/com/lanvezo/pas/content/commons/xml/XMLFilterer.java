package com.lanvezo.pas.content.commons.xml;

import com.lanvezo.pas.content.commons.util.SimpleMatcher;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class XMLFilterer {
	interface FilterEvaluator {
		public boolean keep(Element e) ;
	}
	//keeps all elements that return true in the FilterEvaluator's 'keep' method, and all elements who's descendants are "kept"
	private static boolean filterChild(Element e, FilterEvaluator eval) {
		// A kept element is returned with its whole subtree, unfiltered.
		if (eval.keep(e)) {
			return true;
		}
		
		List<?> children = e.getChildren();
		Iterator<?> iter = children.iterator();
		boolean keep = false;
		while (iter.hasNext()) {
			Element curr = (Element) iter.next();
			if (!filterChild(curr, eval)) {
				// Removing through the iterator drops the child and its subtree from the clone.
				iter.remove();
			} else {
				keep = true;
			}
		}
		
		return keep;
	}
	
	public static Element filter(Element e, FilterEvaluator eval) {
		// Filtering works on a clone, so the input tree never changes. Null means not even the
		// root was kept.
		Element clone = (Element) e.clone();
		boolean keep = filterChild(clone, eval);
		if (keep) {
			return clone;
		}
		return null;
	}
	
	// takes an xml tree, and returns a filtered copy keeping elements whose attribute 'attribute' is accepted by 'matcher'
	//		if onlyTrimElementsWithAttribute is true then elements that don't have attribute 'attribute' are not kept either
	
	public static Element FilterByAttributeValue(Element e, final boolean onlyTrimElementsWithAttribute,
			final String attribute, final SimpleMatcher matcher) {
		return filter(e, new FilterEvaluator() {
			public boolean keep(Element e) {
				// The attribute name is matched exactly as given.
				Attribute a = e.getAttribute(attribute);
				if (a == null) {
					//missing attribute: keep unless the flag says otherwise
					if (onlyTrimElementsWithAttribute) {
						return false;
					}
					return true;
				}
				//does attribute match criteria:
				return matcher.matches(a.getValue());
			}
		});
	}
	
	/**
	 * The list is raw; its entries can be elements, attributes or text, depending on the XPath.
	 */
	@SuppressWarnings("unchecked")
	public static List<? extends Object> getXPathResults(Element e, String path) throws JDOMException {
		XPath x = XPath.newInstance(path);
		return x.selectNodes(e);
	}
	
}
