/*
 * Shows a dialog again each time it is cancelled, so Back or an outside tap cannot close it; the
 * cast expects a Dialog.
 */
package com.calrovio.epub.store.order;

import android.app.Dialog;
import android.content.DialogInterface;

class ReshowDialogListener implements DialogInterface.OnCancelListener {

	final BookShelfMain shelf;
	ReshowDialogListener(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void onCancel(DialogInterface alertDialog) {
		((Dialog) alertDialog).show();
	}
}
