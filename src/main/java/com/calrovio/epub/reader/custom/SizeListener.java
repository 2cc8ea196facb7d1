package com.calrovio.epub.reader.custom;

/**
 * Callback interface for notifying the recipient
 * that a size has changed.
 */
public interface SizeListener {
	/**
	 * Called when the sender has been resized.
	 * @param w New width
	 * @param h New height
	 */
	public void onSizeChanged(int w, int h);
}
