/*
 * Built for each lookup with the selected word and the book's language. A click dismisses the
 * dialog, then sends the word either to the reader's ColorDict search or, URL-encoded, to
 * ReaderUtil's web dictionary search.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * The two-page reader's dictionary chooser: item 0 searches ColorDict, any other item opens the
 * web dictionary of that index. Outside Korean the list lacks the two Korean portals, so items 1
 * and 2 stand for indices 3 and 4.
 */
class LanguageDialogClickListener implements DialogInterface.OnClickListener {
    final ReflowBookTwoPage page;
    final String word;
    final String language;

    LanguageDialogClickListener(ReflowBookTwoPage page, String word, String language) {
        this.page = page;
        this.word = word;
        this.language = language;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            page.searchColorDict(word);
        } else {
            // The language check ignores case, so "KO" keeps the raw index. Example: with "en",
            // item 2 becomes index 4 and item 3 stays 3.
            if (!language.toLowerCase().equals("ko")) {
                if (which == 1 || which == 2) {
                    which += 2;
                }
            }
            ReaderUtil.openDictionarySearch(page.context, which, ReaderUtil.urlEncodeSafe(word));
        }
    }
}
