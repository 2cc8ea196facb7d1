/*
 * Acts as a dialog button listener whose click does nothing; the stored activity reference is
 * never read here.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final BaseReaderActivity page;

    EmptyDialogClickListener(BaseReaderActivity page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
