/*
 * Polls on a background thread while the shelf's loading flag is true, sending message 1225 every
 * 500 ms. It then finishes the shelf activity with a slide-out, clears working and dismisses the
 * shelf's dialogs.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;

class WaitForTaskThread extends Thread {

    final BookCollectionShelfList shelf;

    public WaitForTaskThread(BookCollectionShelfList shelf) {
	super();
	this.shelf = shelf;
	shelf.working = true;
    }

    @Override
    public void run() {
	while(shelf.loading) {
	    shelf.messageHandler.sendEmptyMessage(1225);
	    try {
		sleep(500L);
	    } catch (InterruptedException e) {
	    }
	}
	shelf.finish();
	shelf.overridePendingTransition(0, R.anim.slide_out_right);
	shelf.working = false;
	shelf.dismissDialogs();
    }
}
