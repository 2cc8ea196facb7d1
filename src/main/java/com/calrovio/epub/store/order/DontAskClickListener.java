/*
 * Don't-ask button of the login dialog: stores "Y" through PreferenceStore.setLoginForBookOpen,
 * then sends message 131012 with format_potal, as skip and cancel do.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.database.PreferenceStore;

final class DontAskClickListener implements
		DialogInterface.OnClickListener {

	final Context context;
	final Handler handler;
	final String format_potal;
	DontAskClickListener(Context context, Handler handler, String format_potal) {
		this.context = context;
		this.handler = handler;
		this.format_potal = format_potal;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The preference is written before the message goes out, so whatever the handler does next
		// already sees it.
		PreferenceStore.setLoginForBookOpen(context,
				"Y");
		Message msg = handler
				.obtainMessage(
						131012);
		msg.obj = format_potal;
		handler.sendMessage(msg);
	}
}
