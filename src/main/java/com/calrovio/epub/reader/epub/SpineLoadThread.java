/*
 * Runs off the UI thread and polls the scroll reader until its pages load. It then dismisses the
 * reader's dialogs, clears isWaitingForLoad and hands the follow-up to the active web view's
 * handler, where type 0 maps to 1301 and type 1 to 1302.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Waits for pages to load, then posts a message to the active view's handler after 20 ms.
 */
class SpineLoadThread extends Thread {
    final ReflowBookScrollPage page;
    /**
     * The -1 initializer is always replaced by the constructor argument.
     */
    int messageType = -1;

    public SpineLoadThread(ReflowBookScrollPage page, int messageType) {
        this.page = page;
        this.messageType = messageType;
    }

    @Override
    public void run() {
        try {
            // Checks every 100 ms with no timeout; it waits as long as pages stay unloaded.
            while (!page.isPagesLoaded()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // The dialogs are dismissed and the wait flag cleared before the message is built, so
            // both happen even when no message follows.
            page.dismissDialogs();
            page.isWaitingForLoad = false;

            Message message = null;

            // Only messageType 0 and 1 select a message; any other value leaves it null.
            if (this.messageType == 0) {
                message = page.getActiveWebView().uiHandler.obtainMessage(1301);
            } else if (this.messageType == 1) {
                message = page.getActiveWebView().uiHandler.obtainMessage(1302);
            }

            // Any exception here is discarded by the outer catch.
            page.getActiveWebView().uiHandler.sendMessageDelayed(message, 20);
        } catch (Exception e) {
        }
    }
}
