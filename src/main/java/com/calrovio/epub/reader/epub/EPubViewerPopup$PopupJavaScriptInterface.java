package com.calrovio.epub.reader.epub;

import android.os.Message;

public class EPubViewerPopup$PopupJavaScriptInterface implements JavascriptInterfaceCallback {
    final EPubViewerPopup popup;

    public EPubViewerPopup$PopupJavaScriptInterface(EPubViewerPopup owner) {
        popup = owner;
    }

    /**
     * Page script calls this on the JavaScript bridge thread. Forwarding the index through the
     * handler moves the work to the handler's thread.
     */
    public void ret_resize_table_completed(int index) {
        Message msg = popup.handler.obtainMessage(1003);
        msg.arg1 = index;
        popup.handler.sendMessage(msg);
    }
}
