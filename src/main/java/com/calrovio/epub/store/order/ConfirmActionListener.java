package com.calrovio.epub.store.order;

import android.content.DialogInterface;

import com.calrovio.epub.reader.model.TextStyle;

class ConfirmActionListener implements DialogInterface.OnClickListener {

	final BookShelfMain shelf;
	final TextStyle vi;

	ConfirmActionListener(BookShelfMain ss, TextStyle vi3) {
		shelf = ss;
		vi = vi3;
	}

	@Override
	public void onClick(DialogInterface dialog, int position) {
		// With no drm object the click does nothing; otherwise the socket to the requesting
		// authoring tool opens and the shelf refreshes.
		if (shelf.drm != null) {
			shelf.drm.openSocket(vi.fontFamily, vi.fontStyle);
			shelf.refreshAfterSync();
		}
	}
}
