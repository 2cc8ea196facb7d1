package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a long click on an item's cover path to the adapter's listener. */
class ViewLongClickListener3 implements View.OnLongClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewLongClickListener3(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public boolean onLongClick(final View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 400 with the cover path and type 1.
		parent.listener.onItemAction(v, position, 2, 400,
				item.coverPath, 1);
		// Returns true to consume the long click.
		return true;
	}
}
