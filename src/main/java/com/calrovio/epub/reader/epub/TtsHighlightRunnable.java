/*
 * Carries one TtsText per step. The highlight view is updated before the turn check, and the check
 * uses only the left view's spine index and the right view's scroll offset and size.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.data.TtsText;

/**
 * The two-page reader's TTS step: shows the spoken range on the highlight view and turns the
 * spread when the range lies in another spine or past the end of the right page.
 */
class TtsHighlightRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final TtsText text;

    TtsHighlightRunnable(ReflowBookTwoPage page, TtsText text) {
        this.page = page;
        this.text = text;
    }

    @Override
    public void run() {
        if (page.getCurrentLeftView() == null || page.getCurrentRightView() == null) {
            return;
        }

        page.ttsHighlightView.setTtsTextInfo(text);
        ReflowWebView left = page.getCurrentLeftView();
        ReflowWebView right = page.getCurrentRightView();

        // A range in a different spine from the left page always turns, without the position test.
        boolean shouldTurn = left.getSpineIndex() != text.pageIndex;
        if (!shouldTurn) {
            // utteranceIndex 3 is the vertical layout: the range's top is compared with the right
            // page's bottom edge, otherwise its left with the right page's right edge.
            if (text.utteranceIndex == 3) {
                shouldTurn = text.bounds.top >= right.getScrollY() + right.getHeight();
            } else {
                // Example: a right view with scrollX 2000 and width 1000 has its edge at 3000; a
                // range whose left is 3000 or more turns, and 2999 does not.
                shouldTurn = text.bounds.left >= right.getScrollX() + right.getWidth();
            }
        }

        if (shouldTurn) {
            page.sendScrollMessage(2);
        }
    }
}
