/*
 * Thumbnail click listener that passes the clicked view's tag as the step to jumpToThumbnail with
 * mode 2. The tag must be a non-null Integer.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class TagModeTwoClickListener implements View.OnClickListener {
	final FixedLayoutBook book;

	TagModeTwoClickListener(FixedLayoutBook book) {
		this.book = book;
	}

	public void onClick(View view) {
		int step = ((Integer) view.getTag()).intValue();
		this.book.jumpToThumbnail(step, 2);
	}
}
