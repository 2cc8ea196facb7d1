package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's thumbnail to the adapter's listener. */
class ViewClickListener implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewClickListener(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(final View v) {
		// The tag must hold the Integer position; a null tag fails on unboxing.
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Passes the tag name with type 3 and code 500 for the listener to interpret.
		parent.listener.onItemAction(v, position, 2, 500,
				item.tagName, 3);
	}
}
