/*
 * Delayed tap check that forwards the tap at (x, y) to handleTap only if the swipe detector still
 * counts exactly one tap.
 */
package com.calrovio.epub.reader.epub;

class FixedBookZoomRunnable implements Runnable {
	final FixedLayoutBook book;
	final float x;
	final float y;

	FixedBookZoomRunnable(FixedLayoutBook book, float x, float y) {
		this.book = book;
		this.x = x;
		this.y = y;
	}

	public void run() {
		if (this.book.swipeDetector.getTapCount() == 1)
			this.book.handleTap(this.x, this.y);
	}
}
