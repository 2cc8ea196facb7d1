/*
 * Maps a click on the panel's left or justify button to align code 3 or 2 for the controller's
 * setParagraphAlign, so left takes the higher code. Unlike the theme and page view listeners, this
 * one still passes a press on the already selected button to the controller, with the replacement
 * code shown below. Nothing is sent while the controller is null.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class ParagraphAlignClickListener implements View.OnClickListener {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    ParagraphAlignClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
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

        int alignType = 0;
        switch (view.getId()) {
            case R.id.btn_paragraph_align_left:
                alignType = 3;
                break;

            case R.id.btn_paragraph_align_justify:
                alignType = 2;
                break;

            default:
                return;
        }

        // pressing the already selected option sends 1 instead
        if (view.isSelected()) {
            alignType = 1;
        }

        // The selected state is read from the clicked view at click time.
        this.reflowViewerOptionPanel.controller.setParagraphAlign(alignType);
    }
}
