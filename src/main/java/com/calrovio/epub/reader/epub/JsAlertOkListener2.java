/*
 * OK-button listener for a JavaScript alert dialog; confirming the JsResult lets the page's
 * blocked alert call return.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener2 implements android.content.DialogInterface.OnClickListener {	
	final ReflowWebChromeClient parent;
	final JsResult result;

	JsAlertOkListener2(ReflowWebChromeClient parent, JsResult result) {
		this.parent = parent;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
