package com.calrovio.epub.reader.file;

/**
 * Data model to hold information about file entry.
 */
public class FontFileInfo {
	/**
	 * All fields start empty or INVALID rather than null.
	 */
	public String name = "";
	public String path = "";
	public String displayName = "";
	public String summary = "";
	public String family = "";
	public BookFormat format = BookFormat.INVALID;
}
