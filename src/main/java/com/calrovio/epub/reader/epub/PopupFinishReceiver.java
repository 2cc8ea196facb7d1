/*
 * Broadcast receiver that cancels and closes the viewer popup when it gets an intent with the
 * action "webview_popup_finish".
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PopupFinishReceiver extends BroadcastReceiver {
	final EPubViewerPopup popup;

	PopupFinishReceiver(EPubViewerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		// Intents with any other action are ignored.
		if (intentAction.equals("webview_popup_finish")) {
			this.popup.cancelAndFinish();
		}
	}

};
