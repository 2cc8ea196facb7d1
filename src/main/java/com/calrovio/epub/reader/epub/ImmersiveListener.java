/*
 * Called on each system UI visibility change, it rereads the window flags every time, so the
 * bottom bar follows the window's current fullscreen state rather than the value passed in.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

/**
 * Mirrors the window's FLAG_FULLSCREEN onto the bottom bar: 1 when set, 0 otherwise; the
 * visibility argument is not used.
 */
class ImmersiveListener implements View.OnSystemUiVisibilityChangeListener {
    private final ReflowBookScrollPage page;

    ImmersiveListener(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The mask tests only the fullscreen bit; other window flags do not matter.
        if ((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            page.bottomBar.setSystemUiVisibility(1);
        } else {
            page.bottomBar.setSystemUiVisibility(0);
        }
    }
}
