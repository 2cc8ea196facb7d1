package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's download link to the adapter's listener. */
class ViewClickListener4 implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewClickListener4(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 500 with the download URL and type 4, the same code ViewClickListener sends for the
		// thumbnail.
		parent.listener.onItemAction(v, position, 2, 500,
				item.downloadUrl, 4);
	}
}
