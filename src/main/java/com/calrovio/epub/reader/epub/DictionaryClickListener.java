/*
 * Handles a choice in a dictionary dialog for one word: item 0 looks the word up through the
 * page's own dictionary call, and any other item opens a dictionary search with the word
 * URL-encoded.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.ReaderUtil;

class DictionaryClickListener implements DialogInterface.OnClickListener {
    final ReflowBookOnePage page;
    final String word;
    final String language;

    DictionaryClickListener(ReflowBookOnePage page, String word, String language) {
        this.page = page;
        this.word = word;
        this.language = language;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog is dismissed before either branch runs, so it closes whichever lookup is
        // chosen.
        if (which == 0) {
            page.lookupColorDict(word);
        } else {
            // Outside Korean, the first two dictionary entries map to later indices
            if (!language.toLowerCase().equals("ko")) {
                // For example, with language "en", item 1 becomes index 3 and item 2 becomes 4,
                // while item 3 or higher passes through unchanged; with "ko" or "KO", every index
                // passes through as chosen.
                if (which == 1) {
                    which = 3;
                } else if (which == 2) {
                    which = 4;
                }
            }
            ReaderUtil.openDictionarySearch(page.context, which, ReaderUtil.urlEncodeSafe(word));
        }
    }
}
