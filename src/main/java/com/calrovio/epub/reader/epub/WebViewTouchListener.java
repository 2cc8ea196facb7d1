/*
 * On a down event, stores the touched view's tag as dragState and returns isInsideView's result.
 * Any other action returns false. The tag must be an Integer, since a null tag fails when unboxed.
 */
package com.calrovio.epub.reader.epub;

import android.view.MotionEvent;
import android.view.View;

class WebViewTouchListener implements View.OnTouchListener {

    final ReflowWebView webView;

    WebViewTouchListener(ReflowWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == 0) {
            boolean handled = webView.isInsideView(view);
            webView.dragState = (Integer) view.getTag();
            return handled;
        }
        return false;
    }
}
