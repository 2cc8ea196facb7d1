package com.calrovio.epub.reader.adapter;

/**
 * The screen that shows an OpdsCatalogAdapter. After a previous page has been put in front of the
 * list, the adapter asks it to scroll so the row the user was looking at stays in view.
 */
public interface CatalogHost {
	/**
	 * Scrolls the shown catalogue list to the row at position.
	 */
	void scrollTo(int position);
}
