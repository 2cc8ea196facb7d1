/*
 * Defers a book open: run calls the activity's openBook with the stored id after a delayed Handler
 * post.
 */
package com.calrovio.epub.reader.main;

class OpenBookRunnable implements Runnable {
	final ReaderMainActivity activity;
	final String book_id;

	OpenBookRunnable(ReaderMainActivity a, String l) {
		activity = a;
		book_id = l;
	}

	@Override
	public void run() {
		activity.openBook(book_id);
	}
}
