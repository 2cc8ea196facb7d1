/*
 * Callback receiving a row, a column and accompanying text.
 */
package com.calrovio.epub.reader.highlight;

public interface ActionCallback {

	public void onAction(int row, int column, String text);

}
