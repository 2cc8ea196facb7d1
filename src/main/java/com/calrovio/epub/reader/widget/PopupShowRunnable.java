/*
 * Shows the panel's popup just below an anchor view, with its right edge at the anchor's right
 * edge less a padding. It then lifts the popup when the measured content would reach past a
 * vertical limit. The content view must be measured before run, since both the x offset and the
 * limit check read its measured size.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class PopupShowRunnable implements Runnable {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;
    final int[] location;
    final View parent;
    final int yTh;
    final int xTh;

    PopupShowRunnable(ReflowViewerOptionPanel reflowViewerOptionPanel, int[] location, View v, int panelXpadding, int TH_Y) {
        this.reflowViewerOptionPanel = reflowViewerOptionPanel;
        this.location = location;
        this.parent = v;
        this.yTh = TH_Y;
        this.xTh = panelXpadding;
    }

    @Override
    public void run() {
        // Example: anchor left 100, width 50, content width 200 and padding 10 give 100 + 50 - 200
        // - 10 = -60.
        final int x = this.location[0] + this.parent.getWidth() - this.reflowViewerOptionPanel.contentView.getMeasuredWidth() - this.xTh;
        final int y = this.location[1] + this.parent.getHeight();
        // showAtLocation does nothing on a window that is already showing, so the window is
        // dismissed first to apply the new animation and position.
        this.reflowViewerOptionPanel.popupWindow.dismiss();
        this.reflowViewerOptionPanel.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        this.reflowViewerOptionPanel.popupWindow.showAtLocation(this.parent, 0, x, y);

        // move the popup up when it would reach past the vertical limit
        if ((y + this.reflowViewerOptionPanel.contentView.getMeasuredHeight()) > this.yTh) {
            // Example: with y at 800, content height 300 and limit 1000, the bottom reaches 1100,
            // so the top moves to 700. Content taller than the limit is pinned at top 0.
            int TEMP = this.yTh - this.reflowViewerOptionPanel.contentView.getMeasuredHeight();
            if (TEMP < 0)
                TEMP = 0;
            this.reflowViewerOptionPanel.popupWindow.update(x,
                    TEMP,
                    this.reflowViewerOptionPanel.contentView.getMeasuredWidth(),
                    this.reflowViewerOptionPanel.contentView.getMeasuredHeight());
        }
    }
}
