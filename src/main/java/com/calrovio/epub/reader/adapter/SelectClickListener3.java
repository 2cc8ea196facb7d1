package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Shows the read progress views and forwards the click, unless selection mode is on. */
class SelectClickListener3 implements View.OnClickListener {

	/** The adapter. */
	final BookThumbAdapter parent;
	/** The holder. */
	final ThumbHolder holder;

	/**
	 * Constructs this listener with the adapter and related holder.
	 *
	 * @param parent
	 *            The parent.
	 * @param holder
	 *            The holder.
	 */
	SelectClickListener3(final BookThumbAdapter parent, final ThumbHolder holder) {
		this.parent = parent;
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		// Ignored entirely in selection mode.
		if (!parent.selectionMode) {
			// Replaces the read button with progress and cancel views and tags the progress with
			// the position. It then forwards code 100 with the file name and type 0.
			holder.readButton.setVisibility(View.GONE);
			holder.readProgress.setVisibility(View.VISIBLE);
			holder.readProgress.setTag(position);
			holder.readCancel.setVisibility(View.VISIBLE);
			final LayoutSettings item = (LayoutSettings) parent.getItem(position);
			parent.listener.onItemAction(v, position, 2, 100,
					item.fileName, 0);
		}
	}
}
