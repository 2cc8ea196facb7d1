/*
 * Returns the two-page view to normal after a transition. It shows both web views, clears the
 * preload images, makes the curl and zoom views visible, and ends zooming.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class FixedBookResetRunnable implements Runnable {
	final FixedLayoutBook book;

	FixedBookResetRunnable(FixedLayoutBook book) {
		this.book = book;
	}

	public void run() {
		this.book.webViewLeft.showWebView();
		this.book.webViewRight.showWebView();
		this.book.preloadImageLeft.setImageBitmap(null);
		this.book.preloadImageRight.setImageBitmap(null);
		// 0 is View.VISIBLE, so visibility is set only when the view is not already visible.
		if (this.book.curlView.getVisibility() != 0)
			this.book.curlView.setVisibility(View.VISIBLE);
		if (this.book.zoomView.getVisibility() != 0)
			this.book.zoomView.setVisibility(View.VISIBLE);
		this.book.endZoom();
	}
}
