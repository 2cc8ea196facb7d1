/*
 * Listener for dialog buttons: any button, whatever its which value, sends message 100 to the
 * shelf's refresh handler.
 */
package com.calrovio.epub.store.order;

import android.content.DialogInterface;

class RefreshOnClickListener implements DialogInterface.OnClickListener {

    final BookShelfMain shelf;

    RefreshOnClickListener(BookShelfMain this$0) {
        shelf = this$0;
    }

    public void onClick(DialogInterface dialog, int which) {
        shelf.refreshHandler.sendEmptyMessage(100);
    }
}
