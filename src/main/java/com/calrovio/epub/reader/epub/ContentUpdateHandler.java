package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.AnnotationMessage;

/**
 * Handler that refreshes highlights and then handles the given
 * annotation event.
 */
class ContentUpdateHandler extends Handler {

    final ReflowWebView webView;
    
    ContentUpdateHandler(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message message) {
        // Highlights are refreshed first so the event is handled against current state; obj must
        // be a HighlightRecord.
        webView.refreshHighlightsIfNeeded();
        webView.handleAnnotationEvent((AnnotationMessage) message.obj);
    }
}
