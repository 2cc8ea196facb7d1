package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's delete path to the adapter's listener. */
class ViewClickListener5 implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewClickListener5(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 300 with the delete path and type 5; ViewLongClickListener2 sends 400 on a long click.
		parent.listener.onItemAction(v, position, 2, 300,
				item.deletePath, 5);
	}
}
