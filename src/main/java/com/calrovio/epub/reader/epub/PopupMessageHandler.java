/*
 * Main-thread handler that turns numeric message codes into popup actions. 1001 arrives after a
 * page load, 1000 and 1002 come from PopupSizeWaiter, and 1003 applies a text zoom.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class PopupMessageHandler extends Handler {
	final EPubViewerPopup popup;

	PopupMessageHandler(EPubViewerPopup popup) {
		this.popup = popup;
	}

	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 1001:
			this.popup.sendInitMessage();
			break;
		case 1002:
			this.popup.sendNextMessage();
			break;
		case 1000:
			this.popup.showCurrentTable();
			break;
		// resize the web view
		case 1003:
			// arg1 carries the zoom percentage; the view is made visible only after the zoom is
			// set, so it first shows at the new size.
			int textSize = msg.arg1;

			this.popup.webView.getSettings().setTextZoom(textSize);
			if (this.popup.webView.getVisibility() != View.VISIBLE) {
				this.popup.webView.setVisibility(View.VISIBLE);
			}

			break;
		default:
			break;

		}
	}

}
