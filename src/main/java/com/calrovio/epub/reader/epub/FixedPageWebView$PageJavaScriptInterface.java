package com.calrovio.epub.reader.epub;

public class FixedPageWebView$PageJavaScriptInterface implements JavascriptInterfaceCallback
{
    final FixedPageWebView owner;

    public FixedPageWebView$PageJavaScriptInterface(FixedPageWebView pageView) {
        owner = pageView;
    }
    
    /**
     * Called from page script. Posting message 100 runs the handling on pageHandler's thread.
     */
    public void ret_svg_text_completed() {
        owner.pageHandler.sendEmptyMessage(100);
    }
}
