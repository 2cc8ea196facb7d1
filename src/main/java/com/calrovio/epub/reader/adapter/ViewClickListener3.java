package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

/** Forwards a click on an item's download link to the adapter's listener. */
class ViewClickListener3 implements View.OnClickListener {

	final BookThumbAdapter parent;

	ViewClickListener3(BookThumbAdapter parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		final int position = (Integer) v.getTag();
		final LayoutSettings item = (LayoutSettings) parent.getItem(position);
		// Code 200 with the download URL and type 4. The tag must be an Integer position.
		parent.listener.onItemAction(v, position, 2, 200,
				item.downloadUrl, 4);
	}
}
