/*
 * An event of type 0 only sends page message 1 and turns on drag mode. Any other type parses the
 * event's style into the shared marginStyle and shifts its edges by the current scroll or page
 * offset. If a touch was in progress, it also looks up an overlapping highlight record. The result
 * is left in the web view's selection fields for later steps, and the highlight rects are redrawn
 * from the shifted box.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.PageEvent;
import com.calrovio.epub.reader.model.PaddingStyle;

/**
 * Handler that receives PageEvent messages to update
 * the page info box position, style, and highlight state.
 */
class PageInfoHandler extends Handler {

    final ReflowWebView webView;

    PageInfoHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        PageEvent event = (PageEvent) msg.obj;
        int eventType = event.eventType;
        String recordId = event.recordId;
        String styleData = event.styleData;
        String paddingData = event.paddingData;
        String additionalInfo = event.additionalInfo;

        // Type 0 leaves marginStyle and the selection fields untouched.
        if (eventType == 0) {
            webView.sendPageMessage(1);
            webView.dragMode = true;
        } else {
            webView.marginStyle.parse(styleData, webView.context, webView.getScale());
            // Under page config 4 with a format other than 3, the current vertical scroll is added
            // to the top and bottom edges, so the box follows the scrolled content.
            if (PreferenceStore.getPageConfig(webView.context) == 4
                    && webView.pageState2.epubFormat != 3) {
                if (webView.pageState2.epubFormat == 3) {
                    int scrollXOffset = webView.getScrollX();
                    webView.marginStyle.marginLeft += scrollXOffset;
                    webView.marginStyle.marginRight += scrollXOffset;
                } else {
                    int scrollYOffset = webView.getScrollY();
                    webView.marginStyle.marginTop += scrollYOffset;
                    webView.marginStyle.marginBottom += scrollYOffset;
                }
            } else if (webView.pageState2.epubFormat == 3) {
                // Moves the box from page-relative to document coordinates. Example: page
                // 3, htmlUnitHeight 600, pixelScale 2 give an offset of 2400.
                int offset = (int) ((webView.pageState2.page - 1)
                        * webView.htmlUnitHeight * webView.pixelScale);
                webView.marginStyle.marginTop += offset;
                webView.marginStyle.marginBottom += offset;
            } else {
                // The horizontal form of the shift above. Example: page 3 with htmlUnitWidth 400
                // and pixelScale 2 adds 1600 to the left and right edges.
                int offset = (int) ((webView.pageState2.page - 1)
                        * webView.htmlUnitWidth * webView.pixelScale);
                webView.marginStyle.marginLeft += offset;
                webView.marginStyle.marginRight += offset;
            }
            new PaddingStyle().parsePadding(paddingData, webView.context, webView.getScale());
            AnnotationRecord record = new AnnotationRecord();
            // With no touch in progress, the record stays a new, empty AnnotationRecord.
            if (webView.touchInProgress) {
                record = webView.highlightManager.findOverlappingHighlight(
                        additionalInfo, webView.pageState2.epubFormat,
                        webView.getWidth(), webView.getHeight(),
                        webView.getScrollX(), webView.getScrollY());
            }
            // The flag is cleared here, so the next event does no lookup unless the flag is set
            // again.
            webView.touchInProgress = false;
            webView.updateHighlightRects();
            // This record replaces the previous one, and the id and label from this event are
            // kept alongside it.
            webView.pendingSelection = record;
            webView.selectionHref = recordId;
            webView.selectionFragment = additionalInfo;
        }
    }
}
