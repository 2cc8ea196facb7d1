/*
 * Completes a page's JavaScript alert when its dialog is cancelled by Back or an outside tap;
 * cancel on the JsResult releases the waiting page.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener implements DialogInterface.OnCancelListener {
	final JsResult result;
	final StoreWebChromeClient chromeClient;
	JsAlertCancelListener(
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
