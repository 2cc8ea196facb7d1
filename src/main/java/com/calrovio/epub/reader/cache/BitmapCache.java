/*
 * Two static bitmap slots shared across the whole process; both stay null until some code assigns
 * them.
 */
package com.calrovio.epub.reader.cache;

import android.graphics.Bitmap;

/**
 * The fixed-layout readers' shared bitmaps: the cover shown before the first page and the page
 * background, filled from the host theme and recycled when the reader closes.
 */
public class BitmapCache {
	public static Bitmap cover = null;
	public static Bitmap background = null;
}
