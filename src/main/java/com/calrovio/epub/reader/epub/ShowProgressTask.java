/*
 * Hides the top media-overlay menu and shows the bookmark image together, in a single posted step.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowProgressTask implements Runnable {
    final ReflowBookOnePage page;

    ShowProgressTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.GONE);
        page.bookmarkImage.setVisibility(View.VISIBLE);
    }
}
