/*
 * Passes true to MediaLockRunnable and adds the steps for the start of read-aloud in afterLock.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

/**
 * Read-aloud is starting: media in the six page views is switched off, the return buttons and the navigation history are cleared, and the shown pages drop their media state.
 */
class DisableMediaRunnable extends MediaLockRunnable {

    DisableMediaRunnable(ReflowBookTwoPage page) {
        super(page, true);
    }

    @Override
    void afterLock() {
        page.leftLabel.setVisibility(View.INVISIBLE);
        page.nextButton.setVisibility(View.INVISIBLE);
        // Both stacks are emptied, so no back or forward step carries over into read-aloud.
        page.backStack.clear();
        page.forwardStack.clear();
        // Each page on screen gets message 1 and loses any native selection.
        page.getCurrentLeftView().sendPageMessage(1);
        page.getCurrentLeftView().clearNativeSelection();
        page.getCurrentRightView().sendPageMessage(1);
        page.getCurrentRightView().clearNativeSelection();
    }
}
