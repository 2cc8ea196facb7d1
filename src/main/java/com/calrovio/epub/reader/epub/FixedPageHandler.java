package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

class FixedPageHandler extends Handler {
    final FixedPageWebView view;

    FixedPageHandler(FixedPageWebView view) {
        this.view = view;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            // With no SVG text, this step goes straight on to 100.
            case 99:    // js svg text loading completed
                if (view.hasSvgText) {
                    view.jniSVGText(view.webView);
                } else
                    view.handler.sendEmptyMessage(100);
                break;
            case 100:    // js first run loading completed
                // A negative spine index skips the whole load.
                if (view.spineIndex >= 0) {
                    // isActive is checked again between steps. Once it is false, the view is
                    // cleaned up and the remaining steps are skipped.
                    if (!view.isActive) {
                        view.cleanUp();
                        break;
                    }
                    view.jniFirstRunFunctions(view.webView);

                    view.webView.scrollTo(0, 0);

                    int total = view.spineItems.get(view.spineIndex).totalCount;

                    // The location comes from the page content and the spine item's total, and is
                    // passed to both apply steps.
                    int loc = view.scriptRunner.getLocation(view.pageContent, total);

                    if (!view.isActive) {
                        view.cleanUp();
                        break;
                    }
                    view.scriptRunner.applySpineItem(view.spineItems.get(view.spineIndex), loc);

                    if (!view.isActive) {
                        view.cleanUp();
                        break;
                    }

                    // Highlights are applied only when the count is positive.
                    if (view.highlightCount > 0)
                        view.scriptRunner.applyHighlights(view.highlights, loc);

                    if (!view.isActive) {
                        view.cleanUp();
                        break;
                    }

                    view.finishLoading();
                }
                break;

            case 110:   // All image fatch completed
                view.onImagesFetched();
                // 3011 goes to the page handler 50 ms later, even if the view turns out inactive
                // just below.
                Message msg_100 = view.pageHandler.obtainMessage(3011);
                view.pageHandler.sendMessageDelayed(msg_100, 50);

                if (!view.isActive) {
                    view.cleanUp();
                    break;
                }

                view.updateLocation();
                break;
            default:
                break;
        }
    }
}
