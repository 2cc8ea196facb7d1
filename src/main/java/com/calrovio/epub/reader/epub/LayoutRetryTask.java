/*
 * Deferred step that calls sendStateEventFive on the web view of its PageLoadTask.
 */
package com.calrovio.epub.reader.epub;

class LayoutRetryTask implements Runnable {

    final PageLoadTask task;

    LayoutRetryTask(PageLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.webView.sendStateEventFive();
    }
}
