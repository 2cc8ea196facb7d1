package com.calrovio.epub.reader.epub;

/**
 * Runnable form of sendStateEventFive, so it can be posted to a handler.
 */
class ViewRefreshTask implements Runnable {
    
    final ReflowWebView webView;
    
    ViewRefreshTask(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.sendStateEventFive();
    }
}
