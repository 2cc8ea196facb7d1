package com.calrovio.epub.reader.epub;

/**
 * Runnable form of onViewClicked, so a tap can be posted to a handler.
 */
class ViewRefreshTask implements Runnable {
    
    final ReflowWebView webView;
    
    ViewRefreshTask(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.onViewClicked(webView);
    }
}
