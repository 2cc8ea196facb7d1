package com.calrovio.epub.store.order;

/**
 * Defers openBookFile for the captured path until posted.
 */
class NameRefreshRunnable implements Runnable {

	final BookShelfMain shelf;
	final String path;
	
	NameRefreshRunnable(BookShelfMain ss, String p) {
		shelf = ss;
		path = p;
	}

	@Override
public void run() {
	shelf.openBookFile(path);	
}

}
