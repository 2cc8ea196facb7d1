/*
 * Handles a yes to installing a PDF viewer. BookLauncher.writeFile stores fileUrl at path first.
 * Then the viewer's page is opened in the store app, and in a browser when no app handles the
 * market scheme.
 */
package com.calrovio.epub.reader.launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listener for the Yes button of the "install a PDF viewer" dialog. It writes the PDF's address
 * into the .pdffile path, so the book is known once a viewer is installed (BookLauncher deletes
 * that path when a viewer starts), and opens the store page of the PDF viewer.
 */
class PdfInstallListener implements DialogInterface.OnClickListener {
	/** Package of the PDF viewer that BookLauncher tries first. */
	private static final String PDF_VIEWER_PACKAGE = "com.calrovio.pdf";

	/**
	 * The launcher does the file write; the activity is used to start the store or browser intent.
	 */
	final BookLauncher launcher;
	final Activity activity;
	final String path;
	final String fileUrl;

	PdfInstallListener(BookLauncher launcher, Activity activity, String path, String fileUrl){
		this.launcher = launcher;
		this.activity = activity;
		this.path = path;
		this.fileUrl = fileUrl;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The write happens before the store is opened, so the path exists even if no activity can
		// be started afterwards.
		launcher.writeFile(path, fileUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PDF_VIEWER_PACKAGE));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No store app: the store's web page is opened in a browser instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + PDF_VIEWER_PACKAGE)));
		}
	}
}
