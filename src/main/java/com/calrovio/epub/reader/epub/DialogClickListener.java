/*
 * Dialog listener that ends the page by calling finishWithResult(false, 0, true), whichever button
 * is pressed.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final FixedLayoutBookOnePage page;

    DialogClickListener(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        page.finishWithResult(false, 0, true);
    }
}
