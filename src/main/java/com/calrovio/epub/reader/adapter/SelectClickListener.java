package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Shows the download progress views and forwards the click, unless selection mode is on. */
class SelectClickListener implements View.OnClickListener {

	/** The parent. */
	final BookThumbAdapter parent;
	/** The holder. */
	final ThumbHolder holder;

	/**
	 * Constructs this listener with the parent and related holder.
	 *
	 * @param parent
	 *            The parent.
	 * @param holder
	 *            The holder.
	 */
	SelectClickListener(final BookThumbAdapter parent, final ThumbHolder holder) {
		this.parent = parent;
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		// In selection mode the tap is ignored: no views change and nothing is forwarded.
		if (!parent.selectionMode) {
			// Swaps the button for progress and cancel views and tags the progress view with the
			// same position.
			holder.downloadButton.setVisibility(View.GONE);
			holder.downloadProgress.setVisibility(View.VISIBLE);
			holder.downloadProgress.setTag(position);
			holder.downloadCancel.setVisibility(View.VISIBLE);
			final LayoutSettings item = (LayoutSettings) parent.getItem(position);
			parent.listener.onItemAction(v, position, 2, 100,
					item.downloadUrl, 4);
		}
	}
}
