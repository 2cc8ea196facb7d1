/*
 * Collects media-overlay fragments for a book. parseAll reads each spine item's SMIL file, and
 * parseBody passes every par element directly under body to parsePar. parsePar records the text
 * target, audio source and clip times as a MediaFragment. Results go into the list the caller
 * passes, which parseAll stores in parsed, and the current file's XmlDoc lives in parser. parseAll
 * must therefore run before parseBody is called on its own.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmilParser {
	public ArrayList parsed = null;
	private XmlDoc parser = null;
	/**
	 * Numbers fragments across all spine items in the order they are added. It is never reset, so
	 * a second parseAll on the same instance continues the count.
	 */
	private int counter = 0;

	private void parsePar(Node node, int spineIndex, String baseDir) {
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		MediaFragment fragment = new MediaFragment();
		long clipBegin = 0;
		long clipEnd = 0;
		String audioPath = "";
		String textPath = "";
		for (int index = 0; index < size; index++) {
			Node child = children.item(index);
			String nodeName = child.getNodeName();
			// Whitespace text nodes between elements are skipped. Element names are compared
			// exactly, so prefixed names are not matched.
			if (nodeName.equals("#text")) {
				continue;
			}
			if (nodeName.equals("text")) {
				textPath = parser.getAttr(child, null, "src");
				textPath = ReaderUtil.extractFragment(textPath);
			}
			if (nodeName.equals("audio")) {
				String temp = parser.getAttr(child, null, "clipBegin");
				clipBegin = ReaderUtil.parseTimeToMillis(temp);
				temp = parser.getAttr(child, null, "clipEnd");
				clipEnd = ReaderUtil.parseTimeToMillis(temp);
				audioPath = parser.getAttr(child, null, "src");
				audioPath = ReaderUtil.resolveRelativePath(audioPath, baseDir);
			}
		}
		// A par without a text child is dropped and does not use up a counter value.
		if (!textPath.equals("")) {
			fragment.smilIndex = counter;
			counter++;
			fragment.spineIndex = spineIndex;
			fragment.fragmentId = textPath;
			fragment.clipBegin = clipBegin;
			fragment.clipEnd = clipEnd;
			fragment.mediaSrc = audioPath;
			parsed.add(fragment);
		}
	}

	public void parseBody(Document document, int spineIndex, String baseDir) {
		NodeList elements = document.getElementsByTagNameNS("*", "body");
		if (elements != null) {
			if (elements.getLength() >= 1) {
				Node body = elements.item(0);
				NodeList children = body.getChildNodes();
				int size = children.getLength();
				for (int index = 0; index < size; index++) {
					Node child = children.item(index);
					String nodeName = child.getNodeName();
					if (nodeName.equals("par")) {
						parsePar(child, spineIndex, baseDir);
					}
				}
			}
		}
	}

	public boolean parseAll(String bookDir, ArrayList spineList, String drm,
			String drmVersion, String identifier, Context context,
			ArrayList result) {
		parsed = result;
		for (Object spineObject : spineList) {
			SpineItem spine = (SpineItem) spineObject;
			if (spine.overlayHref.equals("")) {
				continue;
			}
			String xml = FileUtil.readTextFile(bookDir, spine.overlayHref, drm, drmVersion,
					identifier, context);
			if (xml.equals("")) {
				continue;
			}
			parser = new XmlDoc(xml);
			Document document = parser.getDocument();
			if (document == null) {
				continue;
			}
			parseBody(
					document,
					spine.spineIndex,
					ReaderUtil.buildBaseUrl(bookDir, spine.overlayHref));
		}
		// True when the list holds any fragment, including entries it already held before the
		// call.
		return (parsed.size() > 0);
	}
}
