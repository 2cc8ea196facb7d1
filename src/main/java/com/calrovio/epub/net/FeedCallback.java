/*
 * Receives the events CallbackHandler relays from FeedNotifier, on the handler's looper thread.
 */
package com.calrovio.epub.net;

public interface FeedCallback {
    void onStart();
    void onResult(ApiCall apicall);
    void onError(RequestException e);
    void onData(String url);
    void onFinish();
    void onUrl(String url);
    void onCancel();
    void onEnd();
    void onClose();
    void onRedirect(String url);
}
