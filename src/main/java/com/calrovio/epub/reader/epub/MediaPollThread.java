/*
 * Background thread that first clears the page web view's loadPending flag. It then checks once a
 * second whether that web view has gone idle; when it has, it sends message 3 to the page's event
 * handler and ends.
 */
package com.calrovio.epub.reader.epub;

class MediaPollThread extends Thread {
    private final ReflowBookScrollPage page;

    public MediaPollThread(ReflowBookScrollPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.pageWebView == null || page.eventHandler == null) {
            return;
        }

        page.pageWebView.loadPending = false;

        if (page.pageWebView == null || page.eventHandler == null) {
            return;
        }

        // The loop also ends once canNavigate turns false or the web view or handler becomes null.
        // The fields are read again after each sleep, since they can change while the thread
        // waits.
        while (page.pageWebView != null && page.eventHandler != null && page.canNavigate) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (page.pageWebView == null || page.eventHandler == null) {
                return;
            }

            if (page.pageWebView.idle) {
                if (page.pageWebView != null && page.eventHandler != null) {
                    page.eventHandler.sendEmptyMessage(3);
                }
                return;
            }

            if (page.pageWebView == null || page.eventHandler == null) {
                return;
            }
        }
    }
}
