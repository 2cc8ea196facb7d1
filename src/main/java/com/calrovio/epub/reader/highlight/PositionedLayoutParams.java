/*
 * Layout params adding a pixel offset from the parent's padded top-left corner, read by
 * PositionedLayout; only the four-argument constructor sets the offsets.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class PositionedLayoutParams extends ViewGroup.LayoutParams {
	public int offsetX;
	public int offsetY;

	public PositionedLayoutParams(int w, int h, int offx, int offy) {
		super(w, h);
		offsetX = offx;
		offsetY = offy;
	}

	/**
	 * Offsets are not read from the attributes and stay zero.
	 */
	public PositionedLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public PositionedLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
