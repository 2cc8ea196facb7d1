/*
 * Delivers messages to a FontManager held weakly, so queued messages do not keep it alive; they
 * are dropped once it has been collected.
 */
package com.calrovio.epub.reader.font;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MessageHandler extends Handler {

	private final WeakReference<FontManager> managerRef;
	
	MessageHandler(FontManager manager) {
		
		managerRef = new WeakReference<FontManager>(manager);
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		FontManager manager = managerRef.get();
		if (manager != null) manager.dispatchMessage(msg);
	}
}
