/*
 * Reads a package document and collects a Reference for each manifest item that has a fallback
 * attribute. Each Reference pairs the item's href with the href of the item its fallback id names,
 * both prefixed with bookDir. parseFallbacks stores the parser and document in fields, so
 * getElementHref resolves ids against the same document.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FallbackParser {
	/**
	 * Never reset, so repeated calls on one instance append to the same list. It stays null until
	 * the first reference is added, and a manifest with no fallbacks then returns null.
	 */
	public ArrayList fallbacks = null;
	private XmlDoc parser = null;
	private Document document = null;

	private String getElementHref(String idref) {
		String result = "";
		Element element = (Element) document.getElementById(idref);
		if (element == null) {
			return result;
		}
		result = parser.getAttr(element, null, "href");
		return result;
	}

	public ArrayList parseFallbacks(String bookDir, String fileName,
			String drm, String drmVersion, String identifier, Context context) {
		String xml = FileUtil.readTextFile(bookDir, fileName, drm, drmVersion,
				identifier, context);
		if (xml.equals("")) {
			return null;
		}
		parser = new XmlDoc(xml);
		document = parser.getDocument();
		if (document == null) {
			return null;
		}

		NodeList elements = document.getElementsByTagNameNS("*", "manifest");
		if (elements != null) {
			if (elements.getLength() >= 1) {
				Element manifest = (Element) elements.item(0);
				NodeList children = manifest.getChildNodes();
				int size = children.getLength();
				for (int index = 0; index < size; index++) {
					Node child = children.item(index);
					String nodeName = child.getNodeName();
					// Only direct children of the first manifest are examined. endsWith also
					// accepts prefixed names such as opf:item.
					if (nodeName.endsWith("item") == false) {
						continue;
					}
					String idref = parser.getAttr(child, null, "fallback");
					if ((idref == null) || (idref.length() == 0)) {
						continue;
					}
					String href = parser.getAttr(child, null, "href");
					Reference reference = new Reference();
					reference.href = bookDir + "/" + href;
					// If the fallback id resolves to no element, the fallback becomes bookDir
					// followed by a slash.
					reference.fallback = bookDir + "/" + getElementHref(idref);
					if (fallbacks == null) {
						fallbacks = new ArrayList();
					}
					fallbacks.add(reference);
				}
				return fallbacks;
			}
		}

		return null;
	}
}
