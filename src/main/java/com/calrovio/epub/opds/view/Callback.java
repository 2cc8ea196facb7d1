package com.calrovio.epub.opds.view;

import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.opds.feed.FeedLink;

/**
 * Callback listener interface for the OPDS catalog views.
 */
public interface Callback {

	/**
	 * Called when a content item is chosen.
	 */
	void onItemChosen(ContentItem item);

	/**
	 * Gets the catalog link.
	 */
	FeedLink getCatalog();
}
