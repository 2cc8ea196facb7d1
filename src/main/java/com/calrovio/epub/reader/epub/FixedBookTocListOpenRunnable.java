/*
 * Wraps one openTocList call on a FixedLayoutBook so that it can be run as a Runnable.
 */
package com.calrovio.epub.reader.epub;

class FixedBookTocListOpenRunnable implements Runnable {
	final FixedLayoutBook book;

	FixedBookTocListOpenRunnable(FixedLayoutBook book) {
		this.book = book;
	}

	public void run() {
		// Opens the table of contents with false and 0.
		this.book.openTocList(false, 0);
	}
}
