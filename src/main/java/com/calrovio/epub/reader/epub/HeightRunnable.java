/*
 * Shows or hides the adjustBookMarkOn view by setting the given layout params' height to
 * topPanelHeight or 0 and reapplying them. The params object is changed in place, so whoever
 * passed it in also sees the new height.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class HeightRunnable implements Runnable {
    final FixedLayoutBookOnePage page;
    final boolean visible;
    final LinearLayout.LayoutParams layoutParams;

    HeightRunnable(FixedLayoutBookOnePage page, boolean visible, LinearLayout.LayoutParams layoutParams) {
        this.page = page;
        this.visible = visible;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        if (visible) {
            layoutParams.height = page.topPanelHeight;
        } else { //false
            layoutParams.height = 0;
        }
        page.adjustBookMarkOn.setLayoutParams(layoutParams);
    }
}
