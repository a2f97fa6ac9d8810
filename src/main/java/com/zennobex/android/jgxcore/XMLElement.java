package com.zennobex.android.jgxcore;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A read-only element of a parsed XML document (config.xml).
 */
public class XMLElement {
	private Element mElement = null;
	
	private XMLElement(Element element) {
		mElement = element;
	}
	
	/**
	 * Parses the whole stream and returns its root element.
	 */
	public static XMLElement parseStream(InputStream is, String encoding) throws Exception {
		InputSource source = new InputSource(is);
		source.setEncoding(encoding);
		return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
	}
	
	public String getName() {
		return mElement.getTagName();
	}
	
	/**
	 * The first descendant element with this name, in document order, or null.
	 */
	public XMLElement findNode(String name) {
		for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				XMLElement child = new XMLElement((Element)n);
				if (name.equals(child.getName())) {
					return child;
				}
				XMLElement found = child.findNode(name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	
	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public String getStringAttribute(String name) {
		if (!mElement.hasAttribute(name)) {
			return null;
		}
		return mElement.getAttribute(name);
	}
	
	public Enumeration<String> enumerateAttributeNames() {
		Vector<String> names = new Vector<String>();
		NamedNodeMap attrs = mElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			names.addElement(attrs.item(i).getNodeName());
		}
		return names.elements();
	}
	
	/**
	 * The child elements, in document order.
	 */
	public Enumeration<XMLElement> enumerateChildren() {
		Vector<XMLElement> children = new Vector<XMLElement>();
		for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				children.addElement(new XMLElement((Element)n));
			}
		}
		return children.elements();
	}
}
