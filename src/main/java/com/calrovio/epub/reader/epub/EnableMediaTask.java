/*
 * Undoes DisableMediaTask's lock and media flags on all three web views and clears the TTS
 * highlight shapes, doing nothing if any of the three views is null.
 */
package com.calrovio.epub.reader.epub;

class EnableMediaTask implements Runnable {
    final ReflowBookOnePage page;

    EnableMediaTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.leftWebView == null) {
            return;
        }

        if (page.centerWebView == null) {
            return;
        }

        if (page.pageViewThree == null) {
            return;
        }

        page.leftWebView.isLocked = false;
        page.centerWebView.isLocked = false;
        page.pageViewThree.isLocked = false;

        page.leftWebView.setDisableMedia(false);
        page.centerWebView.setDisableMedia(false);
        page.pageViewThree.setDisableMedia(false);

        // The labels, bookmark list and history list that DisableMediaTask cleared or hid are not
        // restored by this task.
        page.ttsHighlightView.clearShapes();
    }
}
