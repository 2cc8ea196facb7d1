/*
 * Shows or hides the bookmark panel menu by setting the given params' height to fontFamilyIndex or
 * to 0; it changes a view, so it must run on the UI thread.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class ToolbarHeightRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final boolean visible;
    final LinearLayout.LayoutParams params;

    ToolbarHeightRunnable(ReflowBookTwoPage page, boolean visible, LinearLayout.LayoutParams params) {
        this.page = page;
        this.visible = visible;
        this.params = params;
    }

    @Override
    public void run() {
        if (!visible) {
            params.height = 0;
        } else {
            params.height = page.fontFamilyIndex;
        }
        page.bookmarkOnPanelMenu.setLayoutParams(params);
    }
}
