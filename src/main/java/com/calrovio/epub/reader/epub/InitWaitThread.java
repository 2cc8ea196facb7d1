/*
 * Polls every 200 ms until the book's webViewsReady flag is set, then posts message 2000.
 * Interrupted sleeps are ignored and polling goes on.
 */
package com.calrovio.epub.reader.epub;

class InitWaitThread extends Thread {
	final FixedLayoutBook book;

	public InitWaitThread(FixedLayoutBook book) {
		super();
		this.book = book;
	}

	public void run() {
		try {
			while (!this.book.webViewsReady)
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
				}
			this.book.mHandler.sendEmptyMessage(2000);
		} catch (Exception e) {
		}
	}
}
