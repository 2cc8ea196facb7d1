/*
 * Mutable holder for a font download request: source entry, name, path and language, plus an entry
 * list whose index fields start at -1.
 */
package com.calrovio.epub.reader.font;

import com.calrovio.epub.reader.file.BookInfo;

import java.util.ArrayList;

public final class FontDownloadRequest
{
	public BookInfo fileEntry = null;
	public String name = "";
	public String path = "";
	public FontLangType lang = FontLangType.UNKNOWN;
	
	public ArrayList entries = null;
	
	public int firstIndex = -1;
	public int lastIndex = -1;
	public int currentIndex = -1;
	public int selectedIndex = -1;
}
