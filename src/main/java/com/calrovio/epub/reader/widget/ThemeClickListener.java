package com.calrovio.epub.reader.widget;

import android.view.View;

import com.calrovio.epub.reader.app.R;

/**
 * White, black and sepia send 1, 2 and 3. A missing controller or a click on the selected theme
 * leaves the theme unchanged.
 */
class ThemeClickListener implements View.OnClickListener {

    final ReflowViewerOptionPanel reflowViewerOptionPanel;

    ThemeClickListener(ReflowViewerOptionPanel reflowViewerOptionPanel) {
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

        int themeCode = 0;
        switch (view.getId()) {
            case R.id.btn_theme_white:
                themeCode = 1;
                break;

            case R.id.btn_theme_black:
                themeCode = 2;
                break;

            case R.id.btn_theme_sepia:
                themeCode = 3;
                break;

            default:
                return;
        }

        this.reflowViewerOptionPanel.controller.setTheme(themeCode);
    }
}
