/*
 * Sets the page's top media-overlay menu to GONE; ShowProgressBarTask makes the same view VISIBLE
 * again.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class HideProgressBarTask implements Runnable {
    final ReflowBookOnePage page;

    HideProgressBarTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.GONE);
    }
}
