package com.calrovio.epub.reader.epub;

/**
 * Loads the book state only when stateOf returns 0. It then tells the handler to start loading
 * pages.
 */
class FixedBookInitThread extends Thread {
	final FixedLayoutBook book;

	public FixedBookInitThread(FixedLayoutBook book) {
		super();
		this.book = book;
	}

	public void run() {
		if (this.book.bookState.stateOf(this.book.readerInfo) == 0)
			this.book.bookState.load(this.book.readerInfo, this.book.bookPath);
		this.book.loadMetadata();
		this.book.prepareMedia();
		this.book.handler.sendEmptyMessage(1);
	}
}
