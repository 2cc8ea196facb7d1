/*
 * Consumes every long click by returning true without doing anything else, so no further
 * long-click handling follows.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class AboutPopupLongClickListener implements View.OnLongClickListener {

    final AboutPopup popup;

    AboutPopupLongClickListener(AboutPopup popup) {
	this.popup = popup;
    }

    @Override
    public boolean onLongClick(View v) {
	return true;
    }
}
