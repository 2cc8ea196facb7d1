/*
 * Shows a TTS highlight and decides whether to turn the page. It turns the page when the spoken
 * text is in a different spine item from the current view, or when the text's bounds start past
 * the visible edge. Nothing happens unless all three page views exist.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.data.TtsText;

class TtsHighlightTask implements Runnable {
    final ReflowBookOnePage page;
    final TtsText text;

    TtsHighlightTask(ReflowBookOnePage page, TtsText text) {
        this.page = page;
        this.text = text;
    }

    @Override
    public void run() {
        boolean shouldFlip = true;

        if (page.leftWebView == null) {
            return;
        }

        if (page.centerWebView == null) {
            return;
        }

        if (page.pageViewThree == null) {
            return;
        }

        page.ttsHighlightView.setTtsTextInfo(text);
        ReflowWebView itemWebView = page.getCurrentWebView();

        int currentSpineIndex = itemWebView.getSpineIndex();
        // A different spine index alone is enough to turn the page, and then no bounds check is
        // made.
        shouldFlip = currentSpineIndex != text.pageIndex;

        // Turn the page once the spoken text lies beyond the visible area
        if (!shouldFlip) {
            // utteranceIndex 3 selects a vertical check against scrollY plus height; any other
            // value checks horizontally against scrollX plus width. For example, with scrollX 2000
            // and width 1000, bounds.left 3000 turns the page but 2999 does not.
            if (text.utteranceIndex == 3) {
                int installHeight = itemWebView.getScrollY() + itemWebView.getHeight();
                if (text.bounds.top >= installHeight) {
                    shouldFlip = true;
                }
            } else {
                int installWidth = itemWebView.getScrollX() + itemWebView.getWidth();
                if (text.bounds.left >= installWidth) {
                    shouldFlip = true;
                }
            }
        }

        if (shouldFlip) {
            page.sendFlipMessage(2);
        }
    }
}
