/*
 * Claims every long click it receives by returning true, so Android runs no default long-press
 * handling for the view it is attached to.
 */
package com.calrovio.epub.opds.view;

import android.view.View;

/**
 * Consumes long presses on the entry's description, so the web view starts no text selection or
 * context menu over the read-only text.
 */
class DescriptionLongClickListener implements View.OnLongClickListener {
	final OpdsCatalogDetailedEntryView detailView;

	DescriptionLongClickListener(OpdsCatalogDetailedEntryView detailView) {
		this.detailView = detailView;
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
