package com.calrovio.epub.reader.epub;

import android.view.View;

/**
 * Read-aloud is starting: media in the six page views is switched off, the return buttons and the navigation history are cleared, and the shown pages drop their media state.
 */
class DisableMediaRunnable implements Runnable {
    final ReflowBookTwoPage page;

    DisableMediaRunnable(ReflowBookTwoPage page) {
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
        page.firstPageView.isLocked = true;
        page.leftSecondaryWebView.isLocked = true;
        page.leftTertiaryWebView.isLocked = true;
        page.fourthPageView.isLocked = true;
        page.fifthPageView.isLocked = true;
        page.reflowWebViewRight2.isLocked = true;
        page.firstPageView.setDisableMedia(true);
        page.leftSecondaryWebView.setDisableMedia(true);
        page.leftTertiaryWebView.setDisableMedia(true);
        page.fourthPageView.setDisableMedia(true);
        page.fifthPageView.setDisableMedia(true);
        page.reflowWebViewRight2.setDisableMedia(true);
        page.leftLabel.setVisibility(View.INVISIBLE);
        page.nextButton.setVisibility(View.INVISIBLE);
        page.backStack.clear();
        page.forwardStack.clear();
        page.getCurrentLeftView().sendPageMessage(1);
        page.getCurrentLeftView().clearNativeSelection();
        page.getCurrentRightView().sendPageMessage(1);
        page.getCurrentRightView().clearNativeSelection();
        page.ttsHighlightView.clearShapes();
    }
}
