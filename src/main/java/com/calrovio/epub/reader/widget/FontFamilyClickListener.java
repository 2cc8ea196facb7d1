/*
 * Opens the font family list when the panel's font family button is clicked, by making both the
 * panel's list frame and its list view visible. Clicks from any other view id are ignored.
 */
package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

class FontFamilyClickListener implements View.OnClickListener {

    /**
     * The font family click reads fontFamilyListFrame and fontFamilyListView from this panel, so
     * both must be set before the first click.
     */
    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    FontFamilyClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
        this.reflowViewerOptionPanel = reflowViewerOptionPanel;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        final int viewId = view.getId();

        switch (viewId) {
            case R.id.btn_font_family:
                this.reflowViewerOptionPanel.fontFamilyListFrame.setVisibility(View.VISIBLE);
                this.reflowViewerOptionPanel.fontFamilyListView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }
}
