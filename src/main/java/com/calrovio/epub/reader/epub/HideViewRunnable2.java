/*
 * Holds the reader and, when run, touches only topMenuMediaOverlay; GONE also removes the button's
 * space from the layout.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

/**
 * The book has no media-overlay entries: the media-overlay button is hidden.
 */
class HideViewRunnable2 implements Runnable {
    final ReflowBookTwoPage page;

    HideViewRunnable2(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.GONE);
    }
}
