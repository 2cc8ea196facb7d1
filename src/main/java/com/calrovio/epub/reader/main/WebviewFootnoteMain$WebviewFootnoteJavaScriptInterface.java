package com.calrovio.epub.reader.main;

import com.calrovio.epub.reader.epub.JavascriptInterfaceCallback;

/**
 * Callback object exposed to page scripts through the name registered in initSettings.
 */
public class WebviewFootnoteMain$WebviewFootnoteJavaScriptInterface implements JavascriptInterfaceCallback {
  final WebviewFootnoteMain webview;

  public WebviewFootnoteMain$WebviewFootnoteJavaScriptInterface(WebviewFootnoteMain webviewfootnotemain) {
    webview = webviewfootnotemain;
  }

  /**
   * The event goes through the handler, so it is handled on the handler's thread rather than the
   * script bridge thread.
   */
  public void ret_show_only_specified_element_completed() {
    // 1001: the footnote element has been shown
    webview.handler.sendEmptyMessage(1001);
  }
}
