/*
 * Clears the list's deleting flag when a dialog closes, which releases ExitWaitThread from its
 * polling loop.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class ListDismissListener implements DialogInterface.OnDismissListener {

    final BookCollectionList list;

    ListDismissListener(BookCollectionList listactivity) {
        list = listactivity;
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface) {
        list.deleting = false;
    }
}
