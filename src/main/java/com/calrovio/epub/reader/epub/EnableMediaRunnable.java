package com.calrovio.epub.reader.epub;

/**
 * Read-aloud has ended: media in the six page views is switched on again.
 */
class EnableMediaRunnable implements Runnable {
    final ReflowBookTwoPage page;

    EnableMediaRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.firstPageView == null) {
            return;
        }
        if (page.leftSecondaryWebView == null) {
            return;
        }
        if (page.leftTertiaryWebView == null) {
            return;
        }
        if (page.fourthPageView == null) {
            return;
        }
        if (page.fifthPageView == null) {
            return;
        }
        if (page.reflowWebViewRight2 == null) {
            return;
        }
        page.firstPageView.isLocked = false;
        page.leftSecondaryWebView.isLocked = false;
        page.leftTertiaryWebView.isLocked = false;
        page.fourthPageView.isLocked = false;
        page.fifthPageView.isLocked = false;
        page.reflowWebViewRight2.isLocked = false;
        page.firstPageView.setDisableMedia(false);
        page.leftSecondaryWebView.setDisableMedia(false);
        page.leftTertiaryWebView.setDisableMedia(false);
        page.fourthPageView.setDisableMedia(false);
        page.fifthPageView.setDisableMedia(false);
        page.reflowWebViewRight2.setDisableMedia(false);
        page.ttsHighlightView.clearShapes();
    }
}
