package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a long click on an item's download link to the adapter's listener. */
class ViewLongClickListener implements View.OnLongClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;

	/**
	 * Constructs this listener with the adapter.
	 *
	 * @param parent
	 *            The adapter.
	 */
	ViewLongClickListener(final BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public boolean onLongClick(final View v) {
		// The position comes from the Integer view tag.
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		parent.listener.onItemAction(v, position, 2, 400,
				item.downloadUrl, 4);
		// Returns true to consume the long click, so no ordinary click follows.
		return true;
	}
}
