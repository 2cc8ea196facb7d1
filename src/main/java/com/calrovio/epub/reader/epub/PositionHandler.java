package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that opens a memo for the given position.
 */
class PositionHandler extends Handler {
    
    final ReflowWebView webView;
    
    PositionHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 and arg2 carry the position and obj a String or null; the last argument is always
        // empty.
        webView.openMemo(msg.arg1, msg.arg2, true, (String) msg.obj, "");
    }
}
