/*
 * Reads an EPUB package document and builds its reading order. loadSpine reads the file text
 * through FileUtil and parses it with XmlDoc. parseManifest then sorts manifest items into SMIL
 * overlays and all other items. Each spine itemref is joined to its manifest entry by id and, when
 * that entry names a media overlay, to the overlay's href. The xmlParser and document fields carry
 * the parse from loadSpine into parseManifest, so parseManifest only works after loadSpine has set
 * them.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpfParser
{
	private ArrayList items = new ArrayList(); ////manifest item (SMIL 제외)
	private ArrayList overlays = new ArrayList(); ////id, href
	/**
	 * Filled by loadSpine in itemref order and cleared once the spine element is found.
	 */
	public ArrayList<SpineItem> spine = new ArrayList(); ///href, overlayId, overlayHref, index

	/**
	 * Number given to the next kept itemref; skipped non-linear items take no number, so
	 * spineIndex stays dense from 0.
	 */
	private int spineOrder = 0;
	private XmlDoc xmlParser = null;
	private Document document = null;
	
	public OpfParser()
	{
		
	}
	
	/**
	 * Returns false only when there is no manifest element; an empty manifest still gives true.
	 * Only the first manifest is read, and child names are matched by suffix, so prefixed names
	 * such as opf:item also count.
	 */
	private boolean parseManifest()
	{
		boolean found = false;

		items.clear();
		overlays.clear();

		NodeList manifestNodes = document.getElementsByTagNameNS("*", "manifest");
		if (manifestNodes != null && manifestNodes.getLength() > 0)
		{
			NodeList itemNodes = manifestNodes.item(0).getChildNodes();

			int nodeCount = itemNodes.getLength();
			int i;
			for (i = 0; i < nodeCount; i++)
			{
				Node node = itemNodes.item(i);
				if (node.getNodeName().endsWith("item"))
				{
					StringHolder item = new StringHolder();
					item.primary = xmlParser.getAttr(node, null, "id");
					item.secondary = xmlParser.getAttr(node, null, "href");
					item.tertiary = xmlParser.getAttr(node, null, "properties");
					item.quaternary = xmlParser.getAttr(node, null, "media-type");
					item.quinary = xmlParser.getAttr(node, null, "media-overlay");
					// SMIL items go to overlays so the spine lookup below never matches an overlay
					// as a content document.
					if (item.quaternary.equals("application/smil+xml"))
						overlays.add(item);
					else
						items.add(item);
				}
			}
			found = true;
		}

		return found;
	}

	/**
	 * Returns false if the text is empty, the XML does not parse, or there is no manifest or
	 * spine; otherwise true, even when no itemref was added.
	 */
	public boolean loadSpine(String basePath, String filePath, int radioIndex, String fileName, String keyA, String keyB, Context context)
	{
		boolean found = false;

		String xmlText = FileUtil.readTextFile(basePath, filePath, fileName, keyA, keyB, context);
		if (xmlText.isEmpty())
			return false;

		xmlParser = new XmlDoc(xmlText);
		document = xmlParser.getDocument();

		if (document == null)
			return false;

		if (!parseManifest())
			return false;

		NodeList spineNodes = document.getElementsByTagNameNS("*", "spine");
		if (spineNodes == null || spineNodes.getLength() <= 0)
			return false;

		Node spineNode = spineNodes.item(0);
		spine.clear();
		spineOrder = 0;

		NodeList refNodes = spineNode.getChildNodes();

		int refCount = refNodes.getLength();
		int n;

		for (n = 0; n < refCount; n++)
		{
			Node node = refNodes.item(n);

			if (node.getNodeName().endsWith("itemref"))
			{
				String idRef = xmlParser.getAttr(node, null, "idref");
				// Any radioIndex other than 1, 2 and 3, including 0, keeps non-linear itemrefs.
				String linear = xmlParser.getAttr(node, null, "linear");

				// linear="no" 항목은 모드 1, 2, 3에서 건너뜀
				if ((radioIndex == 1 || radioIndex == 2 || radioIndex == 3) && linear.toLowerCase().equals("no"))
					continue;

				SpineItem item = new SpineItem();

				int i;
				// Linear search over the manifest; the first item whose id equals idref supplies
				// href and overlay id.
				for (i = 0; i < items.size(); i++)
				{
					StringHolder sh = (StringHolder) items.get(i);
					if (sh.primary.equals(idRef))
					{
						item.href = sh.secondary;
						item.overlayId = sh.quinary;
						break;
					}
				}

				// The overlay lookup runs only when the manifest item named an overlay; an id with
				// no matching SMIL item leaves overlayHref as it was.
				if (!item.overlayId.isEmpty())
				{
					for (i = 0; i < overlays.size(); i++)
					{
						StringHolder sh = (StringHolder) overlays.get(i);
						if (sh.primary.equals(item.overlayId))
						{
							item.overlayHref = sh.secondary;
							break;
						}
					}
				}

				// With itemrefs a, b (linear="no") and c in mode 1, a gets 0 and c gets 1.
				item.spineIndex = spineOrder;
				spineOrder++;

				spine.add(item);
			}
		}

		found = true;

		return found;
	}

}
