/*
 * Builds navigation lists from either an NCX file or an EPUB 3 navigation document. loadToc reads
 * and parses the file, keeps its path for fragment links, and chooses parseNcx when any ncx
 * element exists, otherwise parseNav. The NCX path fills only toc, from nested navPoints. The nav
 * path fills toc, landmarks, pageList or loi according to each nav's epub:type, walking ol and li
 * elements recursively. entryIndex is shared by every list and every call, so indices keep
 * counting across lists and across loads on the same instance.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TocParser
{
	public ArrayList<TocEntry> toc = null; ///level(0,1,2...), index(여기서 부여), label(제목, 목차), src(파일 경로), playOrder(nav에서는 index+1)
	public ArrayList<TocEntry> landmarks = null; ///level(0,1,2...), index(여기서 부여), label(제목, 목차), src(파일 경로), playOrder(index+1)
	public ArrayList<TocEntry> pageList = null; ///level(0,1,2...), index(여기서 부여), label(제목, 목차), src(파일 경로), playOrder(index+1)
	public ArrayList<TocEntry> loi = null; ///level(0,1,2...), index(여기서 부여), label(제목, 목차), src(파일 경로), playOrder(index+1)
	
	private XmlDoc xmlParser = null;
	private int entryIndex = 0;
	/**
	 * Path of the navigation file; its last segment prefixes fragment-only hrefs.
	 */
	private String basePath = "";
	
	public TocParser()
	{
		toc = new ArrayList();
		landmarks = new ArrayList();
		pageList = new ArrayList();
		loi = new ArrayList();
	}
	
	/**
	 * Visits only direct children named exactly "li", so prefixed names are skipped.
	 */
	private void parseListItems(ArrayList target, Node parent, int level)
	{
		NodeList nodes = parent.getChildNodes();
		int nodeCount = nodes.getLength();
		int i;
		for (i = 0; i < nodeCount; i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeName().equals("li"))
				parseListEntry(target, node, level);
		}
	}
	
	/**
	 * Depth is 0 for navMap children and grows by one for each nested navPoint. playOrder comes
	 * from the attribute through ReaderUtil.parseIntOrZero.
	 */
	private void parseNavPoint(Node parent, int level)
	{
		NodeList nodes = parent.getChildNodes();
		int nodeCount = nodes.getLength();
		int i;
		boolean hasLabel = false;
		boolean hasContent = false;
		
		TocEntry entry = new TocEntry();
		entry.depth = level;
		entry.playOrder = ReaderUtil.parseIntOrZero(xmlParser.getAttr(parent, null, "playOrder"));
		for (i = 0; i < nodeCount; i++)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.endsWith("#text"))
				continue;
			if (nodeName.endsWith("navLabel"))
			{
				entry.text = xmlParser.getElementText(node, "text");
				hasLabel = true;
			}
			if (nodeName.endsWith("content"))
			{
				entry.src = xmlParser.getAttr(node, null, "src");
				hasContent = true;
			}
			// The entry is added once both label and content have been seen, in either order.
			// Nested navPoints are handled in document order, so a parent whose label and content
			// come first is listed before its children.
			if (hasLabel && hasContent)
			{
				entry.tocIndex = entryIndex;
				entryIndex++;
				toc.add(entry);
				hasLabel = false;
				hasContent = false;
			}
			if (nodeName.endsWith("navPoint"))
			{
				parseNavPoint(node, level + 1);
			}
		}
	}

	/**
	 * Each child other than a text node adds or descends: a gives a linked entry, ol descends one
	 * level, and anything else, such as a span heading, becomes an entry with an empty src. Here
	 * playOrder is simply tocIndex + 1.
	 */
	private void parseListEntry(ArrayList target, Node parent, int level)
	{
		NodeList nodes = parent.getChildNodes();
		int nodeCount = nodes.getLength();
		
		int i;
		for (i = 0; i < nodeCount; i++)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.equals("a"))
			{
				String src = xmlParser.getAttr(node, null, "href");
				String label = node.getTextContent();
				// Example: basePath "OEBPS/nav.xhtml" with href "#ch1" gives "nav.xhtml#ch1".
				if (src.startsWith("#"))
					src = basePath.substring(basePath.lastIndexOf('/') + 1) + src;
				TocEntry entry = new TocEntry();
				entry.depth = level;
				entry.text = label;
				entry.src = src;
				entry.tocIndex = entryIndex;
				entry.playOrder = entryIndex + 1;
				entryIndex++;

				target.add(entry);
			}
			else if (nodeName.equals("ol"))
			{
				parseListItems(target, node, level + 1);
			}
			else if (nodeName.equals("#text"))
			{
				continue;
			}
			else
			{
				String label = node.getTextContent();
				TocEntry entry = new TocEntry();
				entry.depth = level;
				entry.text = label;
				entry.src = "";
				entry.tocIndex = entryIndex;
				entry.playOrder = entryIndex + 1;
				entryIndex++;
				target.add(entry);
			}
		}
	}
	
	/**
	 * Returns false for an empty path, empty text or unparsable XML; otherwise it returns the
	 * result of the chosen parser.
	 */
	public boolean loadToc(String basePath, String filePath, String fileName, String keyA, String keyB, Context context)
	{
		boolean found = false;
		
		if (filePath.equals(""))
			return false;
		
		String xmlText = FileUtil.readTextFile(basePath, filePath, fileName, keyA, keyB, context);
		if (xmlText.equals(""))
			return false;
		
		xmlParser = new XmlDoc(xmlText);
		Document document = xmlParser.getDocument();
		
		if (document == null)
			return false;
			
		this.basePath = filePath;
		
		NodeList ncxNodes = document.getElementsByTagNameNS("*", "ncx");
		
		if (ncxNodes == null)
			return false;
		
		if (ncxNodes.getLength() > 0)
			found = parseNcx(document);
		else
			found = parseNav(document);
			
		return found;
	}
	
	/**
	 * Returns true whenever a navMap exists, even one with no navPoint; only the first navMap is
	 * read.
	 */
	public boolean parseNcx(Document doc)
	{
		boolean found = false;

		NodeList navMaps = doc.getElementsByTagNameNS("*", "navMap");
		if (navMaps == null || navMaps.getLength() < 1)
			return false;

		NodeList nodes = navMaps.item(0).getChildNodes();
		int nodeCount = nodes.getLength();
		int i;
		for (i = 0; i < nodeCount; i++)
		{
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();

			if (nodeName.endsWith("navPoint"))
				parseNavPoint(node, 0);
		}

		found = true;

		return found;
	}
	
	/**
	 * Returns true only if a nav of type toc was found; the other types are filled but do not
	 * count. Only ol elements directly under each nav are walked, at level 0. The type is read in
	 * the EPUB namespace, and getAttr falls back to a plain type attribute.
	 */
	public boolean parseNav(Document doc)
	{
		NodeList html = doc.getElementsByTagNameNS("*", "html");
		if (html == null)
			return false;
			
		NodeList navs = doc.getElementsByTagNameNS("*", "nav");
		if (navs == null)
			return false;
			
		int navCount = navs.getLength();
		if (navCount < 1)
			return false;
			
		boolean found = false;
		int m;
		for (m = 0; m < navCount; m++)
		{
			Node nav = navs.item(m);
			String type = xmlParser.getAttr(nav, Namespace.EPUB.uri, "type");
			
			int count = 0;
			NodeList nodes = null;
			ArrayList target = null;
			if (type.equals("toc"))
			{
				nodes = nav.getChildNodes();
				count = nodes.getLength();
				target = toc;
				found = true;
			}
			else if (type.equals("landmarks"))
			{
				nodes = nav.getChildNodes();
				count = nodes.getLength();
				target = landmarks;
			}
			else if (type.equals("page-list"))
			{
				nodes = nav.getChildNodes();
				count = nodes.getLength();
				target = pageList;
			}
			else if (type.equals("loi"))
			{
				nodes = nav.getChildNodes();
				count = nodes.getLength();
				target = loi;
			}
			
			// A nav with a missing or other type is skipped.
			if (target == null)
				continue;
			
			int i;
			for (i = 0; i < count; i++)
			{
				Node node = nodes.item(i);
				String nodeName = node.getNodeName();

				if (nodeName.equals("ol"))
					parseListItems(target, node, 0);
			}
		}
			
		return found;
	}
}
