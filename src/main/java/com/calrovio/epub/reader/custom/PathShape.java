package com.calrovio.epub.reader.custom;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Interface representing a shape meant to be drawn as a path
 * in a 2D canvas. If you want to add a shape to PathOverlayView, it needs to support
 * this interface.
 */
public interface PathShape {
	/**
	 * Returns a path representing the shape
	 * @see Path
	 * @return Path that can be drawn on a Canvas
	 */
	public abstract Path getPath();
	
	/**
	 * Apply a style to the shape to be painted later on.
	 * This allows the client to set the color, fill, line width, or 
	 * other input into the Paint objects.
	 * @see Paint
	 * @param paint Paint that will be modified by this method. This Paint
	 *   instance will be used later when the shape is actually drawn into
	 *   the Canvas
	 */
	public abstract void applyPaint(Paint paint);
}
