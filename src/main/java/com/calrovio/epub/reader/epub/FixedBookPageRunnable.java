/*
 * Deferred call to playSmilFragment with the stored x and y passed through unchanged, for posting
 * to a handler or view.
 */
package com.calrovio.epub.reader.epub;

class FixedBookPageRunnable implements Runnable {
	final FixedLayoutBook book;
	final int x;
	final int y;

	FixedBookPageRunnable(FixedLayoutBook book, int x, int y) {
		this.book = book;
		this.x = x;
		this.y = y;
	}

	public void run() {
		this.book.playSmilFragment(this.x, this.y);
	}
}
