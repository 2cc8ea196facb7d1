/*
 * Handles the logout dialog's positive button by calling clearLoginState, which stores the
 * logged-out login value.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class LogoutDialogListener implements android.content.DialogInterface.OnClickListener {
	final ReaderMainActivity activity;

	LogoutDialogListener(ReaderMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.clearLoginState();
	}
}
