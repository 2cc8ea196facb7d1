/*
 * Dialog button listener that posts an empty message 100 to the shelf's refreshHandler; the button
 * pressed is not checked.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class BookShelfClickListener implements DialogInterface.OnClickListener {

	final BookShelfMain shelf;
	BookShelfClickListener(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		shelf.refreshHandler.sendEmptyMessage(100);
	}
}
