package com.calrovio.epub.store.order;

/**
 * Saves reading data for the captured path when run; nothing else.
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
		shelf.saveReadingDataForLogin(path);
	}
}
