/*
 * Puts the reading page into a locked, media-disabled state. It returns early unless all three web
 * views exist, then locks each view, turns off its media, hides two labels, and empties the
 * bookmark and forward-history lists. It then sends page message 1 to the current view, clears
 * that view's native selection, and clears the TTS highlight shapes. EnableMediaTask reverses only
 * the lock and media flags.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class DisableMediaTask implements Runnable {
    final ReflowBookOnePage page;

    DisableMediaTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // A missing view aborts the whole task before any view is touched, so the three views
        // never end up in mixed lock states.
        if (page.leftWebView == null) {
            return;
        }

        if (page.centerWebView == null) {
            return;
        }

        if (page.pageViewThree == null) {
            return;
        }

        page.leftWebView.isLocked = true;
        page.centerWebView.isLocked = true;
        page.pageViewThree.isLocked = true;

        page.leftWebView.setDisableMedia(true);
        page.centerWebView.setDisableMedia(true);
        page.pageViewThree.setDisableMedia(true);

        page.leftLabel.setVisibility(View.INVISIBLE);
        page.nextPageText.setVisibility(View.INVISIBLE);

        page.bookmarkList.clear();
        page.historyForward.clear();

        ReflowWebView webView = page.getCurrentWebView();
        webView.sendPageMessage(1);
        webView.clearNativeSelection();

        page.ttsHighlightView.clearShapes();
    }
}
