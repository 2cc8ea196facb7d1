/*
 * Subclasses choose the lock state through the constructor and override afterLock for their extra
 * steps. run keeps a fixed order: the lock flags first, then media, then afterLock, and last the
 * clearing of the read-aloud highlight.
 */
package com.calrovio.epub.reader.epub;

/**
 * Read-aloud starts or ends: the six page views of the two-page reader are locked and their media switched off, or both undone. Does nothing unless all six views exist.
 */
abstract class MediaLockRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final boolean locked;

    MediaLockRunnable(ReflowBookTwoPage page, boolean locked) {
        this.page = page;
        this.locked = locked;
    }

    @Override
    public void run() {
        ReflowWebView[] views = {
            page.firstPageView,
            page.leftSecondaryWebView,
            page.leftTertiaryWebView,
            page.fourthPageView,
            page.fifthPageView,
            page.reflowWebViewRight2
        };
        // Every view is checked before any is changed, so one missing view leaves all six in their
        // previous state instead of half locked.
        for (ReflowWebView view : views) {
            if (view == null) {
                return;
            }
        }
        for (ReflowWebView view : views) {
            view.isLocked = locked;
        }
        for (ReflowWebView view : views) {
            view.setDisableMedia(locked);
        }
        afterLock();
        page.ttsHighlightView.clearShapes();
    }

    /** What the change brings besides the views' lock and media, before the read-aloud highlight is cleared. */
    void afterLock() {
    }
}
