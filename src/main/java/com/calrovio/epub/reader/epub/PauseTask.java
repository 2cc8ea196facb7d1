/*
 * Runnable that unlocks all three web views, re-enables their media and clears the TTS highlight
 * shapes. It does nothing unless all three views exist, and it undoes the lock and media steps of
 * ResumeTask.
 */
package com.calrovio.epub.reader.epub;

class PauseTask implements Runnable {
    private final ReflowBookScrollPage page;

    PauseTask(ReflowBookScrollPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.leftWebView == null || page.centerWebView == null || page.rightWebView == null) {
            return;
        }

        page.leftWebView.isLocked = false;
        page.centerWebView.isLocked = false;
        page.rightWebView.isLocked = false;

        page.leftWebView.setDisableMedia(false);
        page.centerWebView.setDisableMedia(false);
        page.rightWebView.setDisableMedia(false);

        page.ttsHighlightView.clearShapes();
    }
}
