/*
 * Reduces an XHTML page to one element. The content is parsed with the platform DOM builder, and
 * XPath finds the element whose id attribute matches. The body's children are replaced by a deep
 * copy of that element, and the document is serialized back through ReaderUtil.
 */
package com.calrovio.epub.reader.opf;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FragmentExtractor {

	// Returns the content with the body replaced by the element with the given id;
	// the unchanged content if there is nothing to replace, "" on errors.
	public static String extractFragment(String content, String id) {
		String result = "";
		Document document = null;
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			StringReader sr = new StringReader(content);
			document = documentBuilder.parse(new InputSource(sr));
			document.getDocumentElement().normalize();
		} catch (Exception e) {
			return result;
		}
		try {
			Element element = (Element) XPathFactory.newInstance().newXPath().evaluate("//*[@id='" + id + "']", document, XPathConstants.NODE);
			// An id that matches nothing, or a page with no body or an empty body, returns the
			// input unchanged.
			if (element == null) {
				return content;
			}
			NodeList elements = document.getElementsByTagName("body");
			if (elements == null) {
				return content;
			}
			if (elements.getLength() == 0) {
				return content;
			}
			Node bodyNode = elements.item(0);
			NodeList children = bodyNode.getChildNodes();
			if (children == null) {
				return content;
			}
			if (children.getLength() == 0) {
				return content;
			}
			Node newElement = element.cloneNode(true);
			// The child list is live, so removal runs from the last index down. Counting upward
			// would shift later nodes into the removed slots and skip every other child.
			for (int index = children.getLength() - 1; index >= 0; index--) {
				Node child = (Node) children.item(index);
				bodyNode.removeChild(child);
			}
			bodyNode.appendChild(newElement);
			result = ReaderUtil.documentToString(document);
		} catch (Exception e) {
			return "";
		}
		return result;
	}
}
