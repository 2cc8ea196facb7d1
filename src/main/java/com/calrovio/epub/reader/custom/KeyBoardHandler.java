package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

/**
 * The {@link Handler Handler} implementation that passes messages
 * to the popupCallbacks of a KeyBoardListenerWidget.
 * @see KeyBoardListenerWidget
 * @see PopupCallbacks
 */
class KeyBoardHandler extends Handler {
	final KeyBoardListenerWidget widget;
	
	KeyBoardHandler(KeyBoardListenerWidget widget){
		this.widget = widget;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
    public void handleMessage(Message msg) {
		// arg1 selects the callback: 1 hides, 2 selects the item whose index is in arg2. Other
		// values are ignored.
		if(msg.arg1 == 1){
			widget.popupCallbacks.onHide();
		} else if (msg.arg1 == 2){
			widget.popupCallbacks.onItemSelected(msg.arg2);
		}
    }
}
