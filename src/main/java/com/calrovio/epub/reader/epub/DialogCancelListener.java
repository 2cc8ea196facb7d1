/*
 * Cancel listener for BookWebView progress dialogs. It keeps the web view but does nothing on
 * cancel.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final BookWebView webView;

	DialogCancelListener(BookWebView webView) {
		this.webView = webView;
	}

	public void onCancel(DialogInterface dialog) {

	}
}
