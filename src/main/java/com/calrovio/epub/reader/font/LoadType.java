/*
 * Font sources. FontManager compares ordinals, so DOWNLOAD and IMPORT must stay last.
 */
package com.calrovio.epub.reader.font;

public enum LoadType {
	
	DEFAULT,
	SYSTEM,
	ASSET,
	DOWNLOAD,
	IMPORT
}
