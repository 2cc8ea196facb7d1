/*
 * Each constructor fills exactly one of list and shelf and leaves the other null, and
 * afterTextChanged uses a null shelf to pick the list. The typed text is never read here; the
 * handler picks up the key itself.
 */
package com.calrovio.epub.reader.epub;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters a list as the search key is typed: every change posts the list's reload message, which
 * reloads it with the current key (the whole list once the key is empty). The collection list
 * reloads on 100; a collection's shelf on 150 while books are being added (mode 1), else on 100.
 */
class SearchTextWatcher implements TextWatcher {

    final BookCollectionList list;
    final BookCollectionShelfList shelf;

    SearchTextWatcher(BookCollectionList list) {
        this.list = list;
        this.shelf = null;
    }

    SearchTextWatcher(BookCollectionShelfList shelf) {
        this.list = null;
        this.shelf = shelf;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (shelf == null) {
            list.handler.sendEmptyMessage(100);
        } else {
            // mode is read on every change, so switching the shelf into or out of mode 1 takes
            // effect on the next keystroke.
            shelf.handler.sendEmptyMessage(shelf.mode == 1 ? 150 : 100);
        }
    }
}
