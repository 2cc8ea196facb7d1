/*
 * Cancelling a JavaScript confirm dialog without a button cancels its JsResult, which the page
 * sees as confirm returning false.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener2 implements DialogInterface.OnCancelListener {
	final ReflowWebChromeClient parent;
	final JsResult result;

	JsConfirmCancelListener2(ReflowWebChromeClient parent, JsResult result) {
		this.parent = parent;
		this.result = result;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}
}
