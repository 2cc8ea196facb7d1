/*
 * Runnable that locks all three web views and disables their media. It then hides the left label
 * and next-page button, empties both bookmark lists, sends page message 1 to the active view and
 * clears its native selection and the TTS highlight. It returns at once if any view is null.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ResumeTask implements Runnable {
    private final ReflowBookScrollPage page;

    ResumeTask(ReflowBookScrollPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.leftWebView == null || page.centerWebView == null || page.rightWebView == null) {
            return;
        }
        
        page.leftWebView.isLocked = true;
        page.centerWebView.isLocked = true;
        page.rightWebView.isLocked = true;

        page.leftWebView.setDisableMedia(true);
        page.centerWebView.setDisableMedia(true);
        page.rightWebView.setDisableMedia(true);

        page.leftLabel.setVisibility(View.INVISIBLE);
        page.nextPageButton.setVisibility(View.INVISIBLE);

        page.bookmarkList.clear();
        page.bookmarkList2.clear();

        ReflowWebView activeWebView = page.getActiveWebView();

        activeWebView.sendPageMessage(1);
        activeWebView.clearNativeSelection();

        page.ttsHighlightView.clearShapes();
    }
}
