/*
 * Two kinds of mark: highlight or memo.
 */
package com.calrovio.epub.reader.highlight;

public enum MarkType {
	HIGHLIGHT, MEMO
}
