/*
 * Clears the collection-name input and closes the dialog when the name dialog's negative button is
 * pressed.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class CancelNameClickListener implements android.view.View.OnClickListener {

    final NameDialogShowListener owner;

    CancelNameClickListener(NameDialogShowListener namedialogshowlistener) {
        owner = namedialogshowlistener;
    }

    @Override
    public void onClick(View view) {
        owner.nameInput.setText("");
        owner.dialog.dismiss();
    }
}
