/*
 * Shows or collapses the bookmark bar by setting the given params' height to the book's
 * topPanelHeight, or to 0, and applying them. The params object is changed in place.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class LayoutHeightRunnable implements Runnable {
	final FixedLayoutBook book;
	final boolean visible;
	final LinearLayout.LayoutParams layoutParams;

	LayoutHeightRunnable(FixedLayoutBook book, boolean visible,
			LinearLayout.LayoutParams layoutParams) {
		this.book = book;
		this.visible = visible;
		this.layoutParams = layoutParams;
	}

	public void run() {
		if (this.visible)
			layoutParams.height = this.book.topPanelHeight;
		else
			layoutParams.height = 0;
		this.book.adjustBookMarkOn.setLayoutParams(this.layoutParams);
	}
}
