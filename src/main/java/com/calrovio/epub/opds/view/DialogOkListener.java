/*
 * Handles the OK button of the import message dialogs. It clears the handler's dialogShowing flag
 * and, while an import is still running, shows the stopping message in the progress display.
 */
package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.calrovio.epub.reader.app.R;

class DialogOkListener implements DialogInterface.OnClickListener {
	final ImportMessageHandler owner;

	DialogOkListener(ImportMessageHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is cleared before the progress update, so it never stays set after the dialog
		// closes.
		this.owner.dialogShowing = false;
		// If the task is still running, show the stopping message
		if (this.owner.taskStarted) {
			this.owner.owner.showOrUpdateProgress(this.owner.owner.getString(
					R.string.msg_job_stopping));
		}
	}

}
