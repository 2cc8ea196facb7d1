/*
 * Turns a click on the panel's font size minus or plus button into one changeFontSize call on the
 * panel's controller, passing false for minus and true for plus. Nothing happens while the
 * controller is null.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class FontSizeClickListener implements View.OnClickListener {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    FontSizeClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
        this.reflowViewerOptionPanel = reflowViewerOptionPanel;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        if (this.reflowViewerOptionPanel.controller == null) {
            return;
        }

        boolean increase = false;
        switch (view.getId()) {
            case R.id.btn_font_size_minus:
                increase = false;
                break;

            case R.id.btn_font_size_plus:
                increase = true;
                break;

            // Returning here, rather than breaking, keeps an unknown view id from sending a
            // decrease.
            default:
                return;
        }

        this.reflowViewerOptionPanel.controller.changeFontSize(increase);
    }
}
