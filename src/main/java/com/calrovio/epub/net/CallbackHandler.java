/*
 * Moves FeedNotifier events from HttpTask's worker thread onto this Handler's looper, where the
 * wrapped FeedCallback receives them in the order they were sent. Each event becomes a message
 * code, and codes 4, 5 and 6 each carry two events, told apart by whether obj is null.
 */
package com.calrovio.epub.net;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler implements FeedNotifier {

    private FeedCallback callback;

    public CallbackHandler(FeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        sendMessage(obtainMessage(0));
    }

    @Override
    public void onResult(ApiCall apiCall) {
        sendMessage(obtainMessage(3, apiCall));
    }

    @Override
    public void onError(RequestException e) {
        sendMessage(obtainMessage(2, e));
    }

    @Override
    public void onData(String xml) {
        sendMessage(obtainMessage(4, xml));
    }

    @Override
    public void onFinish() {
        sendMessage(obtainMessage(1));
    }

    @Override
    public void onUrl(String url) {
        sendMessage(obtainMessage(5, url));
    }

    /**
     * Shares code 4 with onData, so onData(null) also reaches the callback as onCancel; in the
     * same way onUrl(null) arrives as onEnd.
     */
    @Override
    public void onCancel() {
        sendMessage(obtainMessage(4));
    }

    @Override
    public void onEnd() {
        sendMessage(obtainMessage(5));
    }

    /**
     * obj is cast to the type its code implies. Any exception from a cast or a callback is caught
     * and dropped, so the looper keeps running.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    callback.onStart();
                    break;
                case 1:
                    callback.onFinish();
                    break;
                case 2:
                    callback.onError((RequestException) msg.obj);
                    break;
                case 3:
                    callback.onResult((ApiCall) msg.obj);
                    break;
                case 4:
                    if (msg.obj == null) {
                        callback.onCancel();
                        break;
                    }
                    callback.onData((String) msg.obj);
                    break;
                case 5:
                    if (msg.obj == null) {
                        callback.onEnd();
                        break;
                    }
                    callback.onUrl((String) msg.obj);
                    break;
                case 6:
                    if (msg.obj == null) {
                        callback.onClose();
                        break;
                    }
                    callback.onRedirect((String) msg.obj);
                    break;
            }
        } catch (Exception exception) {
        }
    }


}
