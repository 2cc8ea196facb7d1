package com.calrovio.epub.store.order;

/**
 * Defers openBookFile for the captured path; no refresh follows.
 */
class NameUpdateRunnable implements Runnable {

	final BookShelfMain shelf;
	final String path;

	NameUpdateRunnable(BookShelfMain ss, String p) {
		shelf = ss;
		path = p;
	}

	@Override
	public void run() {
		shelf.openBookFile(path);
	}
}
