package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's cover path to the adapter's listener. */
class ViewClickListener10 implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewClickListener10(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 300 with the cover path and type 1; the long-click counterpart sends 400.
		parent.listener.onItemAction(v, position, 2, 300,
				item.coverPath, 1);
	}
}
