/*
 * Flattens media-overlay SMIL files into an ordered list of MediaFragment entries that keeps their
 * nesting. parseAll reads each spine item's SMIL file, parseBody starts at body with depth 1, and
 * parseChildren walks seq elements recursively, recording both seq and par entries. Every entry
 * gets a running smilIndex, its spine index, tag name, epub:type and depth; par entries also carry
 * the text target, audio path and clip times. parseAll stores the caller's list in results and the
 * current XmlDoc in parser, so it must run before parseBody.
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

public class SmilTimingParser {

	public ArrayList results = null;
	private XmlDoc parser = null;
	private int counter = 0;

	private void parseChildren(Node node, int spineIndex, String baseDir,
			int level) {
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		for (int index = 0; index < size; index++) {
			Node child = children.item(index);
			String nodeName = child.getNodeName();
			// seq and par are matched case-insensitively. A seq is recorded before its children,
			// which sit one level deeper: body > seq > par puts the seq at depth 1 and the par at
			// depth 2. Other elements and their subtrees are ignored.
			if (nodeName.toLowerCase().equals("seq")) {
				parseSeq(child, spineIndex, baseDir, level);
				parseChildren(child, spineIndex, baseDir, level + 1);
			} else if (nodeName.toLowerCase().equals("par")) {
				parsePar(child, spineIndex, baseDir, level);
			}
		}
	}

	private void parseSeq(Node node, int spineIndex, String baseDir, int level) {
		// textref and type are read in the EPUB namespace. A seq is recorded even when it has no
		// textref.
		String textHref = parser.getAttr(node, Namespace.EPUB.uri, "textref");
		String type = parser.getAttr(node, Namespace.EPUB.uri, "type");
		MediaFragment fragment = new MediaFragment();
		fragment.smilIndex = counter;
		counter++;
		fragment.spineIndex = spineIndex;
		fragment.fragmentId = textHref;
		fragment.epubType = type;
		fragment.tagName = "seq";
		fragment.depth = level;
		results.add(fragment);
	}

	private void parsePar(Node node, int spineIndex, String baseDir, int level) {
		NodeList children = node.getChildNodes();
		int size = children.getLength();
		MediaFragment fragment = new MediaFragment();
		long clipBegin = 0;
		long clipEnd = 0;
		String type = parser.getAttr(node, Namespace.EPUB.uri, "type");
		String audioPath = "";
		String textPath = "";
		for (int index = 0; index < size; index++) {
			Node child = children.item(index);
			String nodeName = child.getNodeName();
			if (nodeName.equals("#text")) {
				continue;
			}
			if (nodeName.equals("text")) {
				textPath = parser.getAttr(child, null, "src");
				textPath = ReaderUtil.resolveRelativePath(textPath, baseDir);
				if (textPath.startsWith("file://")) {
					textPath = textPath.substring("file://".length());
				}
			}
			if (nodeName.equals("audio")) {
				String temp = parser.getAttr(child, null, "clipBegin");
				String temp2 = parser.getAttr(child, null, "clipEnd");
				// A missing clipBegin starts at zero and a missing clipEnd gets a fixed far-end
				// time string, so an open clip still converts to millisecond bounds.
				if (temp.equals("")) {
					temp = "00:00:00.000";
				}
				if (temp2.equals("")) {
					temp2 = "99:99:99.999";
				}
				clipBegin = ReaderUtil.parseTimeToMillis(temp);
				clipEnd = ReaderUtil.parseTimeToMillis(temp2);
				audioPath = parser.getAttr(child, null, "src");
				audioPath = ReaderUtil.resolveRelativePath(audioPath, baseDir);
			}
		}
		if (!textPath.equals("")) {
			fragment.smilIndex = counter;
			counter++;
			fragment.spineIndex = spineIndex;
			fragment.fragmentId = textPath;
			fragment.clipBegin = clipBegin;
			fragment.clipEnd = clipEnd;
			fragment.mediaSrc = audioPath;
			fragment.epubType = type;
			fragment.tagName = "par";
			fragment.depth = level;
			results.add(fragment);
		}
	}

	public void parseBody(Document document, int spineIndex, String baseDir) {
		NodeList elements = document.getElementsByTagNameNS("*", "body");
		if (elements != null) {
			if (elements.getLength() >= 1) {
				Node body = elements.item(0);
				parseChildren(body, spineIndex, baseDir, 1);
			}
		}
	}

	public boolean parseAll(String bookDir, ArrayList spineList, String drm,
			String drmVersion, String identifier, Context context,
			ArrayList result) {
		results = result;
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
					ReaderUtil
							.buildBaseUrl(bookDir, spine.overlayHref));
		}
		return (results.size() > 0);
	}
}
