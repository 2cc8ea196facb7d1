/*
 * Waits for the page view to go idle: it clears loadPending, then checks once a second while
 * allowPageTurn holds and sends message 3 to the UI handler when pageView.idle is true. It stops
 * without any message if allowPageTurn turns false or if pageView or uiHandler becomes null, which
 * is why those two are checked again around every sleep.
 */
package com.calrovio.epub.reader.epub;

class PageViewWaiter extends Thread {
    final ReflowBookTwoPage page;

    public PageViewWaiter(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.pageView != null && page.uiHandler != null) {
            page.pageView.loadPending = false;
            if (page.pageView != null && page.uiHandler != null) {
                while (page.pageView != null && page.uiHandler != null && page.allowPageTurn) {
                    if (!(page.pageView != null && page.uiHandler != null)) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (!(page.pageView != null && page.uiHandler != null)) {
                        return;
                    } else if (page.pageView.idle) {
                        if (page.pageView != null && page.uiHandler != null) {
                            page.uiHandler.sendEmptyMessage(3);
                            return;
                        }
                        return;
                    } else if (!(page.pageView != null && page.uiHandler != null)) {
                        return;
                    }
                }
            }
        }
    }
}
