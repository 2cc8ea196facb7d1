/*
 * Acts on a single tap for a page URL. If no page turn is pending and web messages are enabled, it
 * sends message 301 with the URL, arg1 0 and arg2 1 to uiHandler. Otherwise it posts a
 * LayoutRetryTask instead.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig;

class PageLoadTask implements Runnable {

    final ReflowWebView webView;
    final String pageUrl;

    PageLoadTask(ReflowWebView webView, String pageUrl) {
        this.webView = webView;
        this.pageUrl = pageUrl;
    }

    @Override
    public void run() {
        // Any tap count other than exactly one makes the run a no-op.
        if (webView.gestureState.getTapCount() != 1) return;

        if (!webView.pageTurnPending && AppConfig.webMessageEnabled) {
            Message msg = webView.uiHandler.obtainMessage(301);
            msg.obj = pageUrl;
            msg.arg1 = 0;
            msg.arg2 = 1;
            webView.uiHandler.sendMessage(msg);
        } else {
            webView.uiHandler.post(new LayoutRetryTask(this));
        }
    }
}
