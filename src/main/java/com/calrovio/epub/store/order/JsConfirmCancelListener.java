/*
 * Cancel button of a page's JavaScript confirm dialog; calling cancel on the JsResult makes the
 * page's confirm() call return false.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements
		DialogInterface.OnClickListener {
	final JsResult result;
	final StoreWebChromeClient chromeClient;

	JsConfirmCancelListener(
			StoreWebChromeClient stChromeClient,
			JsResult jsResult) {
		chromeClient = stChromeClient;
		result = jsResult;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
	}
}
