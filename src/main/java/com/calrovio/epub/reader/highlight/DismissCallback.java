/*
 * Callback with one method, onDismissed2, which PenMenu calls when it is dismissed.
 */
package com.calrovio.epub.reader.highlight;

public interface DismissCallback {

	public void onDismissed2();

}
