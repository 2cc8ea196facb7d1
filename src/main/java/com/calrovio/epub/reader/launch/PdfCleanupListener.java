package com.calrovio.epub.reader.launch;

import android.content.DialogInterface;

/**
 * Listener that deletes the PDF file when the user
 * declines to install a PDF reader.
 */
class PdfCleanupListener implements DialogInterface.OnClickListener {
	final BookLauncher launcher;
	final String path;
	PdfCleanupListener(BookLauncher launcher, String path){
		this.launcher = launcher;
		this.path = path;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs for the No button and removes the PDF path; the button id is not checked.
		launcher.deleteFile(path);
	}
}
