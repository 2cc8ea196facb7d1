/*
 * Handler that, on receiving message code 4567, starts a fresh OpdsImageLoader for the detail
 * view's entry, drawing into its cover image with the size metrics held in pendingTask.
 */
package com.calrovio.epub.opds.view;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.opds.download.OpdsImageLoader;

class CoverHandler extends Handler {
	final OpdsCatalogDetailedEntryView detailView;

	CoverHandler(OpdsCatalogDetailedEntryView detailView) {
		super();
		this.detailView = detailView;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored, so senders must use exactly this value to start a
		// cover load.
		if (msg.what == 4567) {
			new OpdsImageLoader(this.detailView,
					this.detailView.handler).load(
					this.detailView.entry,
					this.detailView.coverImage,
					this.detailView.pendingTask);
		}
	}
}
