/*
 * Runs once, just before the detail view's first draw, to size the book cover in pixels. It picks
 * dp dimensions by device class, scales them by screen density, stores them in the detail view's
 * pendingTask and then starts the cover load.
 */
package com.calrovio.epub.opds.view;

import android.content.Context;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.opds.download.OpdsImageLoader;

class CoverLayoutListener implements ViewTreeObserver.OnPreDrawListener {

	final OpdsCatalogDetailedEntryView detailView;

	CoverLayoutListener(OpdsCatalogDetailedEntryView detailView) {
		this.detailView = detailView;
	}

	@Override
	public boolean onPreDraw() {
		// The dp sizes are scaled by density, so a phone at density 2.0 gets 212 × 2 = 424 px by
		// 147 × 2 = 294 px.
		float density = DeviceUtils
				.getDensity((Context) this.detailView.context2);
		// pendingTask is replaced on each call, and the loader below reads these values from it,
		// so they must be set before the load starts.
		this.detailView.pendingTask = new DatabaseHelper();
		if (DeviceUtils.isTablet(this.detailView.context2)) {
			this.detailView.pendingTask.thumbCoverHeight = Math
					.round(317.0f * density);
			this.detailView.pendingTask.thumbCoverWidth = Math
					.round(220.0f * density);
		} else {
			this.detailView.pendingTask.thumbCoverHeight = Math
					.round(212.0f * density);
			this.detailView.pendingTask.thumbCoverWidth = Math
					.round(147.0f * density);
		}

		new OpdsImageLoader(this.detailView,
				this.detailView.handler).load(
				this.detailView.entry,
				this.detailView.coverImage,
				this.detailView.pendingTask);

		// The listener removes itself after one pass, so later redraws do not start another load.
		this.detailView.entryLayout.getViewTreeObserver()
				.removeOnPreDrawListener(CoverLayoutListener.this);
		return true;
	}
}
