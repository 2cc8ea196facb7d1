/*
 * Clears the activity's stored error dialog when its button is pressed, then calls the activity's
 * onErrorDismissed hook.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class ErrorDialogListener implements android.content.DialogInterface.OnClickListener {
	final ReaderMainActivity activity;

	ErrorDialogListener(ReaderMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dialog3 = null;
		activity.onErrorDismissed();
	}

}
