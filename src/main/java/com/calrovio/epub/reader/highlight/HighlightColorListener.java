/*
 * Callback for the pen menu's choice: 0–5 colors, 100 underline, 200 strikethrough.
 */
package com.calrovio.epub.reader.highlight;

public interface HighlightColorListener {
	public void onColorSelected(int buttonIndex);
}
