/*
 * Hides the shelf's list view, shows its thumbnail view, and invalidates the thumbnail views so
 * they redraw.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowShelfRunnable implements Runnable {

    final BookCollectionShelfList shelf;

    ShowShelfRunnable(BookCollectionShelfList shelf) {
	this.shelf = shelf;
    }

    @Override
    public void run() {
	shelf.listView.setVisibility(View.GONE);
	shelf.thumbnailView.setVisibility(View.VISIBLE);
	shelf.thumbnailView.invalidateViews();
    }
}
