/*
 * Tears down an active selection on any message. It removes the drag layer, dismisses
 * highlightHandler2 if it is showing, refreshes highlights, and then clears the margin, drag,
 * busy, memo and end-handle state.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.bridge.ConfigHolder;

class ResetStateHandler extends Handler {
    
    final ReflowWebView webView;
    
    ResetStateHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        int num = msg.what;
        // Cleanup failures are swallowed, so the flag resets below always run.
        try {
            webView.removeView(webView.dragLayer);
            if (webView.highlightHandler2 != null && webView.highlightHandler2.isShowing()) {
                webView.highlightHandler2.dismiss();
            }
            webView.refreshHighlightsIfNeeded();
        } catch (Exception e) {
        }
        webView.marginStyle.enabled = false;
        webView.dragState = -1;
        webView.isBusy = false;
        webView.isMemoPending = false;
        webView.endHandleActive = false;
        // Handles are hidden only when all of these hold: a media overlay exists, sync is enabled,
        // night mode is on, and the config loads images as BITMAP.
        if (webView.hasMediaOverlay && AppConfig2.syncEnabled && ReaderState.isNightMode && ConfigHolder.getConfig() != null && ConfigHolder.getConfig().getImageLoadMode() == ImageLoadMode.BITMAP) {
            SelectionHandleOverlay.instance.hideHandles();
        }
    }
}
