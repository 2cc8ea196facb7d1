package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that dismisses the currently showing selection listener (if any)
 * and resets the touched tag.
 */
class DismissHandler extends Handler {
    
    final ReflowWebView webView;
    
    DismissHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        // A failed dismiss is ignored so the touched tag is always reset to -1, as in
        // ResetStateHandler.
        try {
            if (webView.selectionListener != null && webView.selectionListener.isShowing()) {
                webView.selectionListener.dismiss();
            }
        } catch (Exception ignored) {
        }
        webView.dragState = -1;
    }
}
