// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): one page's two sides.
package com.calrovio.epub.reader.curl;

import android.graphics.Bitmap;

/**
 * One page of the curl view: a bitmap and a tint colour for each side. The providers fill it
 * through setTexture and setColor; side 1 is the front, 2 the back, 3 both.
 */
public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	Bitmap frontBitmap;
	Bitmap backBitmap;
	int frontColor;
	int backColor;

	public void setTexture(Bitmap bitmap, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontBitmap = bitmap;
		}
		if ((side & SIDE_BACK) != 0) {
			backBitmap = bitmap;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
		}
	}

	/** Forgets both sides before the provider fills the page again. */
	void reset() {
		frontBitmap = null;
		backBitmap = null;
		frontColor = 0;
		backColor = 0;
	}
}
