/*
 * When a dialog is cancelled, sends message 131012 carrying format_potal to the handler, the same
 * message the skip and don't-ask buttons send, so the handler sees cancel as a skip.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

final class CancelMessageListener implements
		DialogInterface.OnCancelListener {

	final String format_potal;
	final Handler handler;
	
	CancelMessageListener(Handler handler, String format_potal) {
		this.handler = handler;
		this.format_potal = format_potal;
	}
	@Override
public void onCancel(DialogInterface dialog) {
	Message msg = handler
			.obtainMessage(
					131012);
	msg.obj = format_potal;
	handler.sendMessage(msg);
}
}
