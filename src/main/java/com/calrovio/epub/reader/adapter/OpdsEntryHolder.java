/*
 * Plain holder of one OPDS entry row's views, tied to the OpdsCatalogAdapter passed in; its fields
 * are public and set from outside, so each stays null until assigned.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of an OPDS entry row so recycled rows skip findViewById.
 */
class OpdsEntryHolder {
	final OpdsCatalogAdapter owner;

	OpdsEntryHolder(OpdsCatalogAdapter owner) {
		this.owner = owner;
	}

	public View subsectionIcon;
	public View thumbnailFrame;
	public ImageView thumbnail;
	public TextView title;
	public TextView authors;
	public TextView summary;
	public View contents;
	public View loadingProgress;
}
