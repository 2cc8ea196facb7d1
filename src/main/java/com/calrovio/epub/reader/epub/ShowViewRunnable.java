/*
 * Holds the reader and, when run, sets only topMenuMediaOverlay to VISIBLE; every other menu
 * button keeps its state.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

/**
 * The book has media-overlay entries: the media-overlay button is shown.
 */
class ShowViewRunnable implements Runnable {
    final ReflowBookTwoPage page;

    ShowViewRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.VISIBLE);
    }
}
