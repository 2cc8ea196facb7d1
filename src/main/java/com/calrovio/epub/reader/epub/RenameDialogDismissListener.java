/*
 * Dialog dismiss listener that clears the collection list's deleting flag, so any way of closing
 * the dialog ends that state.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class RenameDialogDismissListener implements DialogInterface.OnDismissListener {
    private final BookCollectionList collectionList;

    RenameDialogDismissListener(BookCollectionList listener) {
        this.collectionList = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        collectionList.deleting = false;
    }
}
