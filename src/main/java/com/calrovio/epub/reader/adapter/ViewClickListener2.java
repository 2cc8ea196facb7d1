package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's download link to the adapter's listener. */
class ViewClickListener2 implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewClickListener2(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final View v) {
		// The tag must hold the Integer position.
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 300 with the download URL and type 4; the long-click variant sends 400.
		parent.listener.onItemAction(v, position, 2, 300,
				item.downloadUrl, 4);
	}
}
