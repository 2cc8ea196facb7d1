/*
 * Two static switches read by the reflow page view. Both start false and hold for the whole
 * process once they are set.
 */
package com.calrovio.epub.reader.config;

/**
 * How the reflow page view behaves: singlePage keeps the paged swipe handling in the two-page page
 * configs (2 and 3), captureEnabled lets getWebviewBitmap capture the scrolled page into the
 * snapshot bitmap instead of only redrawing.
 */
public class ReaderMode {

	public static boolean singlePage = false;
	public static boolean captureEnabled = false;
}
