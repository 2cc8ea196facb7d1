/*
 * Reacts to message 1000, sent when the footnote page finishes loading, by asking the page
 * listener for scheduleRelayout(200).
 */
package com.calrovio.epub.reader.main;

import android.os.Handler;
import android.os.Message;

class PageLoadHandler extends Handler {
	final WebviewFootnoteMain footnoteMain;

	PageLoadHandler(WebviewFootnoteMain a) {
		footnoteMain = a;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1000) {
			footnoteMain.pageListener.scheduleRelayout(200);
		}
	}
}
