/*
 * OK button of a page's JavaScript confirm dialog; confirm on the JsResult makes the page's
 * confirm() call return true.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements
		DialogInterface.OnClickListener {
	final JsResult result;
	final StoreWebChromeClient chromeClient;
	
	JsConfirmOkListener(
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
