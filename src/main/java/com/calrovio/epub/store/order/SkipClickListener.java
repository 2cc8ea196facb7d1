/*
 * Skip button of the login dialog: sends message 131012 with format_potal to the handler and
 * stores nothing, unlike DontAskClickListener, which saves a preference first.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

final class SkipClickListener implements
		DialogInterface.OnClickListener {

	final Handler handler;
	final String format_potal;
	SkipClickListener(Handler handler, String format_potal) {
		this.handler = handler;
		this.format_potal = format_potal;
	}
	
	@Override
public void onClick(DialogInterface dialog, int which) {
	Message msg = handler
			.obtainMessage(
					131012);
	msg.obj = format_potal;
	handler.sendMessage(msg);
}
}
