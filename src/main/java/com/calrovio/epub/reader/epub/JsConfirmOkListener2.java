/*
 * OK-button listener for a JavaScript confirm dialog; confirming the JsResult makes the page's
 * confirm call return true.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener2 implements android.content.DialogInterface.OnClickListener {
	final ReflowWebChromeClient parent;
	final JsResult result;
			
	JsConfirmOkListener2(ReflowWebChromeClient parent, JsResult result) {
		this.parent = parent;
		this.result = result;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
