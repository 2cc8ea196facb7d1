/*
 * Opens the book at the captured path, then one second later posts RefreshTaskRunnable to send
 * authoring command 200.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;

class DelayedRefreshRunnable implements Runnable {

	final BookShelfMain shelf;
	final String path;
	
	DelayedRefreshRunnable(BookShelfMain ss,  String p) {
		shelf = ss;
		path = p;
	}

	@Override
	public void run() {
		shelf.openBookFile(path);
		((Handler) new Handler()).postDelayed(new RefreshTaskRunnable(this), 1000);
	}
}
