/*
 * Moves a rect from view's coordinates into relativeTo's by the difference of their screen
 * positions. With view at (100,200) and relativeTo at (40,50), the rect (0,0,10,10) becomes
 * (60,150,70,160).
 */
package com.calrovio.epub.reader.util;

import android.graphics.Rect;
import android.view.View;

public final class RectUtil {
	public static final Rect toRelativeRect(Rect rect, View view,
	    View relativeTo) {
		int[] location0 = new int[2];
		int[] location1 = new int[2];

		view.getLocationOnScreen(location0);
		relativeTo.getLocationOnScreen(location1);

		int xOffset = location0[0] - location1[0];
		int yOffset = location0[1] - location1[1];

		return new Rect(rect.left + xOffset, rect.top + yOffset,
		    rect.right + xOffset, rect.bottom + yOffset);
	}
}
