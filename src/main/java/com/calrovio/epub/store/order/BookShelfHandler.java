/*
 * A Handler bound to the looper of the thread that creates it. Other threads, such as
 * BookShelfStopThread, can only change the shelf's views by posting one of these codes to it.
 */
package com.calrovio.epub.store.order;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;

/**
 * The shelf's refresh handler: 100 reloads the books, 500 ends a deletion (closes the progress,
 * clears the selection, leaves edit mode and reloads), 1225 shows "stopping" while a deletion is
 * being stopped.
 */
class BookShelfHandler extends Handler {

	final BookShelfMain shelf;

	BookShelfHandler(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void handleMessage(Message msg) {
		// Unknown codes fall through to default and are ignored, so a new code does nothing until
		// it gets a case here.
		switch (msg.what) {
			case 100:
				shelf.reloadBooks();
				break;

			case 500:
				shelf.dismissDialogs();
				// The count is zeroed first so the badge shows 0 before edit mode ends.
				shelf.selectedCount = 0;
				shelf.updateSelectionUi();
				shelf.exitEditMode();
				// Reloading comes last, so the list shows the books left after the deletion with
				// edit mode already off.
				shelf.reloadBooks();
				break;

			case 1225:
				shelf.showOrUpdateProgress(shelf.getString(R.string.msg_job_stopping));
				break;

			default:
				break;
		}
	}
}
