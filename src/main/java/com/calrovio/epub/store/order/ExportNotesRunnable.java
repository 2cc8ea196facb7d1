/*
 * Runs the shelf's note export and reports the outcome: on success a dialog shows the file path
 * with an Open button that hands the path to ViewTextClickListener; on failure an error text
 * appears.
 */
package com.calrovio.epub.store.order;

import android.app.AlertDialog;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;

class ExportNotesRunnable implements Runnable {

	final BookShelfMain shelf;
	ExportNotesRunnable(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void run() {
		// Dialogs close only after exportToFile returns; a null path means failure and shows an
		// error instead.
		String extPath = shelf.exporter.exportToFile();
		shelf.dismissDialogs();
		String title = shelf.getString(R.string.label_export_notes);
		if (extPath != null) {
			String successExport = shelf.getString(R.string.label_success);
			// Example: a path /sdcard/notes.txt gives the success label, "!", then that path on
			// the next line.
			String msg = successExport + "!\n" + extPath;
			AlertDialog.Builder dlgCopyMsg = new AlertDialog.Builder(shelf.context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(shelf.getString(R.string.label_open), new ViewTextClickListener(this, extPath))
				.setNegativeButton(shelf.getString(R.string.label_close), null);
			dlgCopyMsg.create().show();
		} else {
			String msg = shelf.getString(R.string.msg_error_occurred_while_exporting_notes);
			Alerts.showErrorText(shelf.context, msg);
		}
	}

}
