package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a long click on an item's delete path to the adapter's listener. */
class ViewLongClickListener2 implements View.OnLongClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewLongClickListener2(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public boolean onLongClick(final View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Like the other long-click listeners, this sends 400.
		parent.listener.onItemAction(v, position, 2, 400,
				item.deletePath, 5);
		// Consumes the event.
		return true;
	}
}
