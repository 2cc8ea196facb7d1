/*
 * Dialog button listener that ends the FixedLayoutBook with finishWithResult(false, 0, true),
 * whichever button is pressed.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
	final FixedLayoutBook book;

	ConfirmDialogClickListener(FixedLayoutBook book) {
		this.book = book;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.book.finishWithResult(false, 0, true);
	}
}
