package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.PanelListener;

/**
 * Shows the brightness view when the panel opens and hides it when it closes; scrolling is
 * ignored.
 */
class PanelDragListener implements PanelListener {
    private final ReflowBookScrollPage page;

    PanelDragListener(ReflowBookScrollPage page) {
        this.page = page;
    }

    @Override
    public void onPanelScrolled(View handle, int viewIndex) {
    }

    @Override
    public void onPanelClosed(View content) {
        page.hideBrightnessView(page.brightnessContainer);
    }

    @Override
    public void onPanelOpened(View content) {
        page.showBrightnessView(page.brightnessContainer);
    }
}
