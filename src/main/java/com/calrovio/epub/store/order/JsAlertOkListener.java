/*
 * OK button of a page's JavaScript alert dialog; confirm on the JsResult lets the page's alert
 * call return and its script continue.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements
		DialogInterface.OnClickListener {
	final JsResult result;
	final StoreWebChromeClient chromeClient;
	
	JsAlertOkListener(
			StoreWebChromeClient stChromeClient,
			JsResult jsResult) {
		chromeClient = stChromeClient;
		result = jsResult;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
