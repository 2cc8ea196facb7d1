/*
 * Resizes the drag layer so it spans pages of the current spine, after refreshing the highlight
 * rects. Nothing happens while marginStyle is disabled. Any exception during the update is
 * swallowed, which leaves the layer at its old size.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.calrovio.epub.reader.database.PreferenceStore;

class LayoutSizeHandler extends Handler {

    final ReflowWebView webView;

    LayoutSizeHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message message) {
        if (!webView.marginStyle.enabled) return;
        try {
            webView.updateHighlightRects();
            ViewGroup.LayoutParams params = webView.dragLayer.getLayoutParams();
            // Under page config 4 with a format other than 3, the layer covers the whole spine:
            // its height is one page times getSpineTotalPage and its width is one page.
            if (PreferenceStore.getPageConfig(webView.context) == 4
                    && webView.pageState2.epubFormat != 3) {
                if (webView.pageState2.epubFormat == 3) {
                    params.height = webView.getWebViewHeight();
                    params.width = webView.getWebViewWidth() * webView.getSpineTotalPage();
                } else {
                    params.height = webView.getWebViewHeight() * webView.getSpineTotalPage();
                    params.width = webView.getWebViewWidth();
                }
            } else if (webView.pageState2.epubFormat == 3) {
                params.height = webView.getWebViewHeight() * webView.pageState2.page;
                params.width = webView.getWebViewWidth();
            } else {
                params.height = webView.getWebViewHeight();
                params.width = webView.getWebViewWidth() * webView.pageState2.page;
            }
            webView.dragLayer.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }
}
