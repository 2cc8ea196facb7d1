/*
 * Switches the shelf from thumbnail grid to list view; GONE frees the grid's layout space, and
 * invalidateViews redraws the list rows.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShelfVisibilityRunnable implements Runnable {

    final BookCollectionShelfList shelf;

    ShelfVisibilityRunnable(BookCollectionShelfList shelflist) {
        shelf = shelflist;
    }

    @Override
    public void run() {
        shelf.thumbnailView.setVisibility(View.GONE);
        shelf.listView.setVisibility(View.VISIBLE);
        shelf.listView.invalidateViews();
    }
}
