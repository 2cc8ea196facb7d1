/*
 * Drives a fixed-layout page's web view through its load steps on the handler thread. Message 99,
 * sent when the SVG text script is ready, either runs the SVG text step or goes straight to 100.
 * Message 100 runs the first-run scripts, records progress and starts capture. Message 110 renders
 * the page, schedules 3011 on view.handler after 50 ms, then advances the spine. The active flag
 * is re-read between steps, and a view that has gone inactive is marked ready and goes no further.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.SpineItem;

class FixedPageHandler extends Handler {
    final FixedPageWebView view;

    FixedPageHandler(FixedPageWebView view) {
        this.view = view;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 99:    // js svg text loading completed
                if (view.hasSvg) {
                    view.jniSVGText(view.webView);
                } else
                    view.pageHandler.sendEmptyMessage(100);
                break;
            case 100:    // js first run loading completed
                // A negative spineIndex skips the whole step, so no capture starts and markReady
                // is not called here.
                if (view.spineIndex >= 0) {
                    if (!view.active) {
                        view.markReady();
                        break;
                    }
                    view.jniFirstRunFunctions(view.webView);

                    // Resets scrolling to the top-left before the progress updates and the capture
                    // that follows.
                    view.webView.scrollTo(0, 0);

                    SpineItem item = (SpineItem) view.spineItems.get(view.spineIndex);

                    // The location is the spine item's page distance, and is passed to both apply
                    // steps.
                    int loc = view.progressDao.querySpineDistance(view.bookInfo, item.spineIndex);

                    if (!view.active) {
                        view.markReady();
                        break;
                    }
                    view.progressDao.markSpineComplete(item, loc);

                    if (!view.active) {
                        view.markReady();
                        break;
                    }

                    // The item's TOC entries are applied only when the count is positive.
                    if (view.pendingCount > 0)
                        view.progressDao.markTocComplete(view.pendingPages, loc);

                    if (!view.active) {
                        view.markReady();
                        break;
                    }

                    view.startCapture();
                }
                break;

            case 110:   // All image fatch completed
                view.renderPage();
                Message msg_100 = view.handler.obtainMessage(3011);
                view.handler.sendMessageDelayed(msg_100, 50);

                // The 3011 message is already queued at this point, so it still arrives for an
                // inactive view.
                if (!view.active) {
                    view.markReady();
                    break;
                }

                view.advanceSpine();
                break;
            default:
                break;
        }
    }
}
