/*
 * Back-press or other cancellation of a JavaScript alert dialog cancels its JsResult, so the
 * page's pending alert call is released.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertCancelListener2 implements DialogInterface.OnCancelListener {
	final ReflowWebChromeClient parent;
	final JsResult result;

	JsAlertCancelListener2(ReflowWebChromeClient parent, JsResult result) {
		this.parent = parent;
		this.result = result;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}
}
