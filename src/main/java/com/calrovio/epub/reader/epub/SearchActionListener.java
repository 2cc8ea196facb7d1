/*
 * Hides the soft keyboard when the shelf's search field sends an unspecified or search editor
 * action, and reports that action as handled.
 */
package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchActionListener implements android.widget.TextView.OnEditorActionListener {

    final BookCollectionShelfList shelf;

    SearchActionListener(BookCollectionShelfList shelflist) {
        shelf = shelflist;
    }

    @Override
    public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        boolean flag = false;
        // Action 0 is unspecified, which a hardware Enter key can produce, and 3 is search.
        // Returning false for any other action leaves it to the default handling.
        switch (i) {
        default:
            break;

        case 0:
        case 3:
            shelf.hideKeyboard();
            flag = true;
            break;
        }
        return flag;
    }
}
