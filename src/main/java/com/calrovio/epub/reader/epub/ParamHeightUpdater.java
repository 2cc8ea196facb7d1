/*
 * Sets the given layout params' height to the page's status bar height when visible, or to 0
 * otherwise, and assigns them to the adjustBookMarkOn view.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class ParamHeightUpdater implements Runnable {
    final ReflowBookOnePage page;
    final boolean visible;
    final LinearLayout.LayoutParams params;

    ParamHeightUpdater(ReflowBookOnePage page, boolean visible, LinearLayout.LayoutParams params) {
        this.page = page;
        this.visible = visible;
        this.params = params;
    }

    @Override
    public void run() {
        if (visible) {
            params.height = page.statusBarHeight;
        } else {
            params.height = 0;
        }
        // Calling setLayoutParams, rather than only changing the field, makes the view lay out
        // again at the new height.
        page.adjustBookMarkOn.setLayoutParams(params);
    }
}
