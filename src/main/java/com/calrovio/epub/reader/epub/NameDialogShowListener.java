/*
 * When the collection-name dialog appears, this marks the list as busy with it and replaces the
 * handlers on its two buttons. Save and cancel then decide for themselves when the dialog closes.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

class NameDialogShowListener implements DialogInterface.OnShowListener {

    final BookCollectionList list;
    final AlertDialog dialog;
    final TextView nameInput;

    NameDialogShowListener(BookCollectionList listactivity,
            AlertDialog alertdialog, TextView textview) {
        list = listactivity;
        dialog = alertdialog;
        nameInput = textview;
    }

    @Override
    public void onShow(DialogInterface dialoginterface) {
        // Set on show and cleared by ListDismissListener; ExitWaitThread polls this flag.
        list.deleting = true;
        // -1 and -2 are the positive and negative buttons. A listener set directly on the button
        // replaces the dialog's automatic dismiss, so the save listener can keep the dialog open
        // when a name is rejected.
        dialog.getButton(-1).setOnClickListener(
                new SaveNameClickListener(this));
        dialog.getButton(-2).setOnClickListener(
                new CancelNameClickListener(this));
    }
}
