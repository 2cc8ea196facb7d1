/*
 * Implements Callback with no effect: onItemChosen ignores the item and getCatalog always returns
 * null.
 */
package com.calrovio.epub.opds.view;

import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.opds.feed.FeedLink;

/**
 * A callback implementation that does nothing.
 */
final class EmptyCallback implements Callback {

	@Override
	public void onItemChosen(final ContentItem item) {
	}

	@Override
	public FeedLink getCatalog() {
		return null;
	}
}
