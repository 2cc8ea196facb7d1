/*
 * Open button of the export result dialog: parses the exported path as a Uri and starts an
 * ACTION_VIEW activity for it as text/plain, launched from the shelf reached through the export
 * task.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ViewTextClickListener implements DialogInterface.OnClickListener {

	final ExportNotesRunnable exportTask;
	final String path;

	ViewTextClickListener(ExportNotesRunnable enr, String xp) {
		exportTask = enr;
		path = xp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri attachment = Uri.parse(path);
		intent.setDataAndType(attachment, "text/plain");
		exportTask.shelf.startActivity(intent);
	}
}
