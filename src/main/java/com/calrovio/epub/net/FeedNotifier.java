/*
 * Progress and result events HttpTask raises on its worker thread.
 */
package com.calrovio.epub.net;

public interface FeedNotifier {
    void onStart();
    void onResult(ApiCall apiCall);
    void onError(RequestException e);
    void onData(String url);
    void onFinish();
    void onUrl(String url);
    void onCancel();
    void onEnd();
}
