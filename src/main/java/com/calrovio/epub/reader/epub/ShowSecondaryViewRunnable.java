/*
 * Holds the reader and changes two views in one run: topMenuMediaOverlay goes GONE and
 * bookmarkIcon becomes VISIBLE.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

/**
 * Media overlay check skipped: no media-overlay button, the read-aloud button instead.
 */
class ShowSecondaryViewRunnable implements Runnable {
    final ReflowBookTwoPage page;

    ShowSecondaryViewRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.GONE);
        page.bookmarkIcon.setVisibility(View.VISIBLE);
    }
}
