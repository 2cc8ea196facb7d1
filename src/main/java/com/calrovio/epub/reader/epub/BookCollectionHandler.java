/*
 * Routes messages to a BookCollectionList on the handler's thread. What 100 refreshes the list
 * with true, what 1225 shows the job-stopping progress text, and any other code is ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;

class BookCollectionHandler extends Handler {
	final BookCollectionList list;

	BookCollectionHandler(BookCollectionList list) {
		super();
		this.list = list;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			this.list.refreshList(true);
			break;
		case 1225:
			this.list.showOrUpdateProgress(this.list.context
					.getString(R.string.msg_job_stopping));
			break;
		}
	}
}
