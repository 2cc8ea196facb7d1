/*
 * Answers a JavaScript confirm dialog cancelled without a button press; it calls cancel, so
 * confirm() returns false just as with Cancel.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmDismissListener implements DialogInterface.OnCancelListener {
	final JsResult result;
	final StoreWebChromeClient chromeClient;
	
	JsConfirmDismissListener(
			StoreWebChromeClient stChromeClient,
			JsResult jsResult) {
		chromeClient = stChromeClient;
		result = jsResult;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}
}
