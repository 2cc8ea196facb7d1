/*
 * Hides the thumbnail view, shows the list view and notifies the list adapter so its rows redraw
 * from the current book data.
 */
package com.calrovio.epub.store.order;

import android.view.View;

class ShowPrimaryListRunnable implements Runnable {

    final BookShelfMain shelf;

    ShowPrimaryListRunnable(BookShelfMain this$0) {
        shelf = this$0;
    }

    public void run() {
        shelf.thumbView.setVisibility(View.GONE);
        shelf.listView.setVisibility(View.VISIBLE);
        shelf.listAdapter.notifyDataSetChanged();
    }
}
