/*
 * Handler that redraws every visible row of its OpdsCatalogAdapter when a message whose what
 * equals IMAGE_LOADED arrives; all other messages are ignored.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.opds.download.OpdsImageLoader;

/**
 * Receives OpdsImageLoader's notice that a thumbnail has been fetched into its item, and redraws
 * the rows so it is shown.
 */
class LoaderHandler extends Handler {
	final OpdsCatalogAdapter adapter;

	LoaderHandler(OpdsCatalogAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == OpdsImageLoader.IMAGE_LOADED) {
			adapter.notifyDataSetChanged();
		}
	}
}
