/*
 * Toggles a TextSearchListBottom's list panel by rewriting the height in its shared
 * listLayoutParams and reapplying them to listLayout, on whatever thread owns this Handler's
 * looper.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

/**
 * Shows (arg1 == 1) or hides (arg1 == 2) the list of a TextSearchListBottom.
 */
class BottomPanelHandler extends Handler {
	final TextSearchListBottom bottom;
	
	BottomPanelHandler(TextSearchListBottom bottom){
		this.bottom = bottom;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
    public void handleMessage(Message msg) {
		// Only arg1 values 1 and 2 act, showing the panel at listHeight or collapsing it to zero
		// height; any other value is ignored and leaves the layout unchanged.
		if(msg.arg1 == 1){
			bottom.listLayoutParams.height = bottom.listHeight;
			bottom.listLayout.setLayoutParams(bottom.listLayoutParams);
		} else if(msg.arg1 == 2){
			bottom.listLayoutParams.height = 0;
			bottom.listLayout.setLayoutParams(bottom.listLayoutParams);
		}
    }
}
