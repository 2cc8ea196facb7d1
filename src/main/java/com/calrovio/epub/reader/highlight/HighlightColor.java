/*
 * Six highlight colours, as plain enum constants without data.
 */
package com.calrovio.epub.reader.highlight;

/**
 * 하이라이트 색상
 */
public enum HighlightColor {

	YELLOW,
	GREEN,
	BLUE,
	PINK,
	ORANGE,
	VIOLET
}
