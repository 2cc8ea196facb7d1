/*
 * Runnable that makes the page's media overlay button visible when run; HideMediaOverlayRunnable
 * sets it back to GONE.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowMediaOverlayRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    ShowMediaOverlayRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        page.mediaOverlayButton.setVisibility(View.VISIBLE);
    }
}
