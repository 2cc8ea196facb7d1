/*
 * Makes the page's top media-overlay menu VISIBLE, the inverse of HideProgressBarTask.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowProgressBarTask implements Runnable {
    final ReflowBookOnePage page;

    ShowProgressBarTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.topMenuMediaOverlay.setVisibility(View.VISIBLE);
    }
}
