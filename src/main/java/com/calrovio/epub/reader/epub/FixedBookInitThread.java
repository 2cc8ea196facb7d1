/*
 * Background startup for a FixedLayoutBook. It prepares the book's spine only when none is stored
 * yet, then loads metadata and media, and finally posts message 1 so the handler calls
 * onWebViewsReady.
 */
package com.calrovio.epub.reader.epub;

class FixedBookInitThread extends Thread {
	final FixedLayoutBook book;

	public FixedBookInitThread(FixedLayoutBook book) {
		super();
		this.book = book;
	}

	public void run() {
		if (this.book.spineDao.countSpineItems(this.book.bookInfo) == 0)
			this.book.spineDao.prepareBook(this.book.bookInfo, this.book.context);
		this.book.loadMetadata();
		this.book.prepareMedia();
		this.book.mHandler.sendEmptyMessage(1);
	}
}
