/*
 * Sends the controller's setPageViewMode code 2, 3 or 4 for a click on the single, dual or scroll
 * page view button. Unlike the line height and align listeners, this one drops a click on a button
 * that is already selected. It also drops any click while the controller is null or from another
 * id, so only presses on unselected mode buttons reach the controller.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class PageViewModeClickListener implements View.OnClickListener {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    PageViewModeClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
        this.reflowViewerOptionPanel = reflowViewerOptionPanel;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        if ((this.reflowViewerOptionPanel.controller == null)
                || (view.isSelected())) {
            return;
        }

        int viewMode = 0;
        switch (view.getId()) {
            case R.id.btn_page_view_mode_single:
                viewMode = 2;
                break;

            case R.id.btn_page_view_mode_dual:
                viewMode = 3;
                break;

            case R.id.btn_page_view_mode_scroll:
                viewMode = 4;
                break;

            default:
                return;
        }

        this.reflowViewerOptionPanel.controller.setPageViewMode(viewMode);
    }
}
