/*
 * Touch listener that keeps the brightness container on screen during a drag. Touch start cancels
 * the container's pending hide, touch end calls flashView on it, and moves are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.TouchStateListener;

class PanelDragListener implements TouchStateListener {
    private final ReflowBookScrollPage page;

    PanelDragListener(ReflowBookScrollPage page) {
        this.page = page;
    }

    @Override
    public void onTouchMove(View handle, int viewIndex) {
    }

    @Override
    public void onTouchStart(View content) {
        page.cancelPendingHide(page.brightnessContainer);
    }

    @Override
    public void onTouchEnd(View content) {
        page.flashView(page.brightnessContainer);
    }
}
