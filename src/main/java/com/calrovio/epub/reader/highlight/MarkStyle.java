/*
 * Mark styles, each with a styleCode of 0 (the octal literal 000), 100 or 200.
 */
package com.calrovio.epub.reader.highlight;

public enum MarkStyle {
	FILL(000), UNDERLINE(100), STRIKETHROUGH(200);

	public final int styleCode;

	MarkStyle(int code) {
		this.styleCode = code;
	}
}
