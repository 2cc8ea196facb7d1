/*
 * Converts a click on the panel's narrow, moderate or wide line height button into code 2, 3 or 4
 * and passes it to the controller's setLineHeight. No call is made while the controller is null or
 * when the id matches none of the three buttons.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class LineHeightClickListener implements View.OnClickListener {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    LineHeightClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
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

        int lineHeight = 0;
        switch (view.getId()) {
            case R.id.btn_line_height_narrow:
                lineHeight = 2;
                break;

            case R.id.btn_line_height_moderate:
                lineHeight = 3;
                break;

            case R.id.btn_line_height_wide:
                lineHeight = 4;
                break;

            default:
                return;
        }

        // pressing the already selected option sends 1 instead
        if (view.isSelected()) {
            lineHeight = 1;
        }

        // The selected state comes from the clicked view itself, so the code sent depends on
        // whatever called setSelected on these buttons before the click.
        this.reflowViewerOptionPanel.controller.setLineHeight(lineHeight);
    }
}
