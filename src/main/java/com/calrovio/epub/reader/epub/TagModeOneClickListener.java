/*
 * Thumbnail click listener that passes the clicked view's tag as the step to jumpToThumbnail with
 * mode 1. The tag must be a non-null Integer.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class TagModeOneClickListener implements View.OnClickListener {
	final FixedLayoutBook book;

	TagModeOneClickListener(FixedLayoutBook book) {
		this.book = book;
	}

	public void onClick(View view) {
		int step = ((Integer) view.getTag()).intValue();
		this.book.jumpToThumbnail(step, 1);
	}
}
