/*
 * On any button, starts a DeleteBooksThread for the shelf as a daemon thread, so deletion runs off
 * the calling thread.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class StartThreadClickListener implements
		DialogInterface.OnClickListener {

	final BookShelfMain shelf;
	StartThreadClickListener(BookShelfMain ss) {
		shelf = ss;
	}
	
	@Override
public void onClick(DialogInterface dialog,
			int which) {
		Thread tt = new DeleteBooksThread(shelf);
		tt.setDaemon(true);
		tt.start();
	}
}
