/*
 * Hides the list view, shows the thumbnail view and notifies the thumbnail adapter so its items
 * redraw from the current book data.
 */
package com.calrovio.epub.store.order;

import android.view.View;

class ShowSecondaryListRunnable implements Runnable {

    final BookShelfMain shelf;

    ShowSecondaryListRunnable(BookShelfMain this$0) {
        shelf = this$0;
    }

    public void run() {
        shelf.listView.setVisibility(View.GONE);
        shelf.thumbView.setVisibility(View.VISIBLE);
        shelf.thumbAdapter.notifyDataSetChanged();
    }
}
