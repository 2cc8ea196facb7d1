/*
 * Passes the FileInfo in the message's obj to saveHighlightNote. Any other obj type fails the
 * cast.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.FileInfo;

class ResultHandler extends Handler {
    
    final ReflowWebView webView;
    
    ResultHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        FileInfo fileInfo = (FileInfo) msg.obj;
        webView.saveHighlightNote(fileInfo);
    }
}
