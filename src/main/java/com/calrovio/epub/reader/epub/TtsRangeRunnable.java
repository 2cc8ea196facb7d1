/*
 * Runnable that hands the current TTS text to the highlight view and turns the page when that text
 * is not on screen. It sends a page move with argument 2 when the text belongs to another spine
 * item or starts past the visible edge of the active web view.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.data.TtsText;

class TtsRangeRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final TtsText ttsText;

    TtsRangeRunnable(ReflowBookScrollPage page, TtsText ttsText) {
        this.page = page;
        this.ttsText = ttsText;
    }

    @Override
    public void run() {
        if (page.leftWebView == null || page.centerWebView == null || page.rightWebView == null) {
            return;
        }

        page.ttsHighlightView.setTtsTextInfo(ttsText);

        ReflowWebView activeWebView = page.getActiveWebView();
        boolean needPageUpdate = activeWebView.getSpineIndex() != ttsText.pageIndex;

        if (!needPageUpdate) {
            // mode 3 lays pages out vertically, so the bottom edge is checked instead of the right edge
            if (ttsText.utteranceIndex != 3) {
                // E.g. with scrollX 0 and width 1080, text whose left bound is 1080 or more lies
                // off to the right and triggers the move.
                needPageUpdate = ttsText.bounds.left >= activeWebView.getScrollX() + activeWebView.getWidth();
            } else {
                needPageUpdate = ttsText.bounds.top >= activeWebView.getScrollY() + activeWebView.getHeight();
            }
        }

        if (needPageUpdate) {
            page.sendPageMove(2);
        }
    }
}
