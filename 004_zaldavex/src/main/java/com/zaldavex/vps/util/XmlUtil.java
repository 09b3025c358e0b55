package com.zaldavex.vps.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the settings and configuration files.
 */
public class XmlUtil {
	private static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();

	public static Document parse(InputStream in) throws SAXException, IOException {
		return newDocumentBuilder().parse(in);
	}

	public static Document newDocument() {
		return newDocumentBuilder().newDocument();
	}

	// The default JAXP factory always makes a builder; a failure is a broken installation.
	private static DocumentBuilder newDocumentBuilder() {
		synchronized (DBF) {
			try {
				return DBF.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void serialize(Document doc, OutputStream out) throws IOException {
		XmlSerializer.getInstance().serialize(doc, out);
	}

	/**
	 * The direct child elements of e named name.
	 */
	public static ArrayList getChildElementByName(Element e, String name) {
		ArrayList<Element> elements = new ArrayList<Element>();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * The first direct child element of e named name, or null.
	 */
	public static Element getFirstChildElement(Element e, String name) {
		ArrayList elements = getChildElementByName(e, name);
		return elements.isEmpty() ? null : (Element) elements.get(0);
	}

	/**
	 * The first text child of e, or null.
	 */
	public static Node getTextNode(Element e) {
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.TEXT_NODE) {
				return list.item(i);
			}
		}
		return null;
	}

	/**
	 * The attribute's value, or null when e does not have it.
	 */
	public static String getAttribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
