package com.calrovio.epub.lib.state;

import com.calrovio.epub.reader.epub.ReflowWebView;

/**
 * Shared reader paths and the current reflow web view.
 */
public class ReaderState2 {
    /**
     * These stay empty or null until the reader assigns them.
     */
    public static String opfDir = "";
    public static String contentPath = "";
    public static ReflowWebView webView = null;
}
