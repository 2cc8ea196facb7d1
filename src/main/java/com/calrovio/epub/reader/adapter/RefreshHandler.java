package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

/** The handler for notifying the adapter for data change. */
class RefreshHandler extends Handler {

	/** The adapter. */
	final BookThumbAdapter adapter;

	/**
	 * Constructs this handler with the adapter.
	 *
	 * @param adapter
	 *            The adapter.
	 */
	RefreshHandler(final BookThumbAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(final Message msg) {
		// Every message triggers a refresh, whatever its code. It runs on the looper of the
		// constructing thread.
		adapter.notifyDataSetChanged();
	}
}
