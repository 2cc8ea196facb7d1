package com.calrovio.epub.store.order;

/**
 * Opens the book at the captured path when run; nothing else.
 */
class NameSaveRunnable implements Runnable {

	final BookShelfMain shelf;
	final String path;

	NameSaveRunnable(BookShelfMain e, String pathName) {
		shelf = e;
		path = pathName;
	}

	@Override
	public void run() {
		shelf.openBookFile(path);
	}
}
