/*
 * Routes popup web view messages to bridge calls: 1000 applies scripts with arg1 and arg2 as type
 * and display, 1001 adjusts table size using arg1 as horizontal translation, and 1002 opens the
 * URL held in obj.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

class PopupWebViewHandler extends Handler {
	final PopupWebView view;

	PopupWebViewHandler(PopupWebView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1000:
			int type = msg.arg1;
			int display = msg.arg2;

			view.applyScripts(type, display);
			break;
		case 1001:
			int translateX = msg.arg1;
			view.jniAdjustTableWidthHeight(view.webView, translateX,
					view.pageWidth, view.pageHeight);
			break;
		case 1002:
			String url = (String) msg.obj;
			view.jniIntentUrl(view.webView, url);
			break;
		}
	}
}
