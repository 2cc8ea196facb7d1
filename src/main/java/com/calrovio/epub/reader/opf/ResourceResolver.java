/*
 * Turns a file URI and a path of PathStep entries into an href taken from the package document.
 * resolveUri reads the package file. findSpinePath parses it and uses findSpineNode to walk down
 * from the package element. It then reads the idref of the node it reached and returns the href of
 * the element with that id. Any failure along the way gives an empty string.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PathStep;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceResolver
{
	private XmlDoc xmlParser = null;
	
	private String findSpinePath(String xmlText, ArrayList path)
	{
		String href = "";
		
		xmlParser = new XmlDoc(xmlText);
		Document document = xmlParser.getDocument();
		if (document == null)
			return href;
			
		NodeList packageNodes = document.getElementsByTagNameNS("*", "package");
		if (packageNodes == null || packageNodes.getLength() < 1)
			return href;
		
		Node node = findSpineNode(document, packageNodes.item(0), path, 0);
		if (node == null)
			return href;
		
		String id = xmlParser.getAttr(node, null, "idref");
		if (id == null || id.length() == 0)
			return href;
		
		Element element = document.getElementById(id);
		if (element != null)
			return xmlParser.getAttr(element, null, "href");
			
		return href;
	}
	
	/**
	 * Each step picks a node either by id anywhere in the document or by a 1-based position among
	 * all child nodes, text nodes included, so step index 2 picks children.item(1). Recursion
	 * stops at a terminal step; running past the end of path returns null.
	 */
	private Node findSpineNode(Document document, Node parent, ArrayList path, int index)
	{
		Node node = null;
		if (parent == null || index >= path.size())
			return node;
		NodeList children = parent.getChildNodes();
		if (children == null)
			return node;
		int count = children.getLength();
		if (count == 0)
			return node;
		PathStep item = (PathStep) path.get(index);
		if (item.assertion.length() > 0)
			node = document.getElementById(item.assertion);
		else
		{
			if (item.index - 1 >= count)
				return node;
			node = children.item(item.index - 1);
		}
		if (item.terminal == false)
			node = findSpineNode(document, node, path, index + 1);
		
		return node;
	}
	
	public String resolveUri(String uri, ArrayList path, BookInfo bookInfo, Context context)
	{
		String href = "";
		
		if (uri.startsWith("file://"))
		{
			uri = uri.substring("file://".length());
			// Only %20 is decoded. The substring then drops opfDir and the separator after it, so
			// "/data/book/OEBPS/content.opf" with opfDir "/data/book/OEBPS" gives "content.opf".
			uri =uri.replace("%20", " ");
			href = uri.substring(bookInfo.opfDir.length() + 1);
			
			String opfText = FileUtil.readTextFile(bookInfo.opfDir, href, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);
			if (opfText.equals(""))
				return "";
			
			href = findSpinePath(opfText, path);
		}
		else if (uri.startsWith("http://") || uri.startsWith("https://"))
			href = "";
						
		return href;
	}
}
