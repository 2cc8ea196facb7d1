/*
 * Each time the curl view changes size, it is reset to view mode 2 with zero margins on all four
 * sides, so every resize ends in the same layout.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.curl.SizeChangeListener;

class CurlSizeChangeListener implements SizeChangeListener {
    final ReflowBookTwoPage page;

    CurlSizeChangeListener(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        page.curlView.setViewMode(2);
        page.curlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
    }
}
