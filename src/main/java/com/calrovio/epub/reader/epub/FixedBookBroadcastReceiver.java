/*
 * Receives app broadcasts for a FixedLayoutBook. The "fixed_page" action reloads the spine
 * thumbnails and the page number text. The "refresh_authoring_book" action passes the command and
 * value extras to handleMenuAction.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FixedBookBroadcastReceiver extends BroadcastReceiver {
	final FixedLayoutBook book;

	FixedBookBroadcastReceiver(FixedLayoutBook book) {
		super();
		this.book = book;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("fixed_page")) {
			this.book.loadSpineThumbnails();
			this.book.updatePageNumberText();
			return;
		}
		if (action.equals("refresh_authoring_book")) {
			// A missing command extra defaults to 11, and a missing value extra gives a null
			// param.
			int cmd = intent.getIntExtra("refresh_authoring_command", 11);
			String param = intent.getStringExtra("refresh_authoring_value");
			this.book.handleMenuAction(cmd, param);
		}
	}
}
