/*
 * Dialog button listener that, whichever button is clicked, calls the view's delegate
 * loadPageContent with 0, an empty string and false.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class DialogDismissListener2 implements DialogInterface.OnClickListener {
	final ReflowWebView view;
	
	DialogDismissListener2(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		view.webViewDelegate.loadPageContent(0, "", false);
	}
}
