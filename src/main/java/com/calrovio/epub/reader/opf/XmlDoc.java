/*
 * Wraps a namespace-aware DOM parse of an XML string and offers lookups that match element names
 * in any namespace and fall back to unprefixed attributes. A failed parse is only printed, leaving
 * getDocument returning null, which every parser above checks. The search methods return an empty
 * string when nothing matches, so callers test for emptiness.
 */
package com.calrovio.epub.reader.opf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlDoc {
	private Document document = null;

	public XmlDoc() {

	}

	/**
	 * If the second character is '<' the first is dropped, so a string that starts with a byte
	 * order mark and then "<?xml" is parsed from "<".
	 */
	public XmlDoc(String xmlText) {
		// 앞에 한 글자(BOM 등)가 붙은 경우 제거
		if (xmlText.length() > 1 && xmlText.substring(1, 2).equals("<"))
			xmlText = xmlText.substring(1);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// The features are set in their own try, so a parser that rejects them still parses.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}

			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(xmlText);
			document = db.parse(new InputSource(sr));

			// normalize merges adjacent text nodes, so reading a first child node gives the whole
			// text.
			document.getDocumentElement().normalize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first descendant with this local name in any namespace and returns its first
	 * child's value; no match or no child ends in the catch and gives an empty string.
	 */
	public String getElementText(Element parent, String tag) {
		String text = "";
		if (parent == null || tag == null)
			return text;
		try {
			Node node = parent.getElementsByTagNameNS("*", tag).item(0);
			Node child = node.getChildNodes().item(0);
			text = child.getNodeValue();
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * Looks up the attribute in the given namespace first, then by plain name when that is empty;
	 * a null namespace reads an unnamespaced attribute.
	 */
	public String getAttr(Element parent, String namespace, String attrName) {
		String value = "";
		if (parent == null || attrName == null)
			return value;

		try {
			value = parent.getAttributeNS(namespace, attrName);
		} catch (Exception e) {

		}

		if (value.isEmpty())
			value = parent.getAttribute(attrName);

		return value;
	}

	public String getElementText(Node parent, String tag) {
		return getElementText((Element) parent, tag);
	}

	/**
	 * Casts to Element, so it must be given element nodes.
	 */
	public String getAttr(Node parent, String namespace, String attrName) {
		return getAttr((Element) parent, namespace, attrName);
	}

	/**
	 * Returns the first child's value of the first element whose attribute equals attrValue
	 * exactly.
	 */
	public String findChildText(Element parent, String tag, String namespace, String attrName, String attrValue) {
		String text = "";

		try {
			NodeList nodes = parent.getElementsByTagNameNS("*", tag);
			int nodeCount = nodes.getLength();
			int i;
			for (i = 0; i < nodeCount; i++) {
				Node node = nodes.item(i);

				String value = getAttr((Element) node, namespace, attrName);
				if (value.equals(attrValue)) {
					Node child = node.getChildNodes().item(0);
					text = child.getNodeValue();
					break;
				}
			}
		} catch (Exception e) {
		}

		return text;
	}

	/**
	 * Returns the whole attribute value of the first element that contains either substring, else
	 * an empty string.
	 */
	public String findAttrContaining(Element parent, String tag, String namespace, String attrName,
			String attrText1, String attrText2) {
		String value = "";

		try {
			NodeList nodes = parent.getElementsByTagNameNS("*", tag);
			int nodeCount = nodes.getLength();
			int i;
			for (i = 0; i < nodeCount; i++) {
				Node node = nodes.item(i);
				value = getAttr((Element) node, namespace, attrName);
				int index1 = value.indexOf(attrText1);
				int index2 = value.indexOf(attrText2);
				if (index1 >= 0 || index2 >= 0)
					return value;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns resultAttr from the first element whose attrName equals attrValue; empty when none
	 * matches.
	 */
	public String findAttrValue(Element parent, String tag, String namespace, String attrName, String attrValue,
			String resultNamespace, String resultAttr) {
		String value = "";

		try {
			NodeList nodes = parent.getElementsByTagNameNS("*", tag);
			int nodeCount = nodes.getLength();
			int i;
			for (i = 0; i < nodeCount; i++) {
				Node node = nodes.item(i);

				String value2 = getAttr(node, namespace, attrName);
				if (value2.equals(attrValue)) {
					value = getAttr(node, resultNamespace, resultAttr);
					break;
				}
			}
		} catch (Exception e) {

		}

		return value;
	}

	public Document getDocument() {
		return document;
	}
}
