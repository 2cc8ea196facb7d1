/*
 * Dispatches shelf messages by code to BookShelfMain: 100 and 200 carry a TextStyle for
 * authoring-book and connect handling, 300 to 600 carry a path for value, rename, move and delete
 * commands, 700 asks for an authoring refresh and 800 carries the keep-screen-on string. Unknown
 * codes are ignored.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.TextStyle;

class ShelfMessageHandler extends Handler {

	final BookShelfMain shelf;

	ShelfMessageHandler(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void handleMessage(Message msg) {
		TextStyle vi;
		switch (msg.what) {
		case 100:
			vi = (TextStyle) msg.obj;
			shelf.handleAuthoringBook(vi);
			break;
		case 200:
			vi = (TextStyle) msg.obj;
			shelf.handleConnectRequest(vi);
			break;
		case 300:
			String path = (String) msg.obj;
			shelf.sendAuthoringValue(path);
			break;
		case 400:
			String path1 = (String) msg.obj;
			shelf.sendAuthoringRenameCommand(path1);
			break;
		case 500:
			String path2 = (String) msg.obj;
			shelf.sendAuthoringMoveCommand(path2);
			break;
		case 600:
			String path3 = (String) msg.obj;
			shelf.sendAuthoringDeleteCommand(path3);
			break;
		case 700:
			shelf.sendAuthoringRefresh();
			break;
		case 800:
			String keepScreen = (String) msg.obj;
			shelf.setKeepScreenOn(keepScreen);
			break;
		}
	}
}
