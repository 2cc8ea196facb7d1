/*
 * Runnable that removes the page's media overlay button from the layout by setting it to GONE when
 * run.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class HideMediaOverlayRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    HideMediaOverlayRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        page.mediaOverlayButton.setVisibility(View.GONE);
    }
}
