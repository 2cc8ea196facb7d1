/*
 * Runs the post-load steps of a FixedWebView on the handler's thread, chosen by message number.
 * Message 99 injects the common script and runs the input and image checks, then either processes
 * SVG text or schedules message 100. Messages 100 and 101 finish the page by requesting the page
 * CFI, setting needsReload and reapplying pageIndex. Other messages clear the selection, fetch the
 * HTML, pass collected CSS to the MathML class replacement, process MathML, or swap image sources
 * for their fallbacks.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.util.FileUtil;

/**
 * The web view handler.
 */
class FixedWebViewHandler extends Handler
{
    final FixedWebView webView;
    
    FixedWebViewHandler(FixedWebView webView)
    {
        super();
        this.webView = webView;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 99:
                webView.injectCommonScript(webView.context);
                webView.jniCheckInputTypeValidation(webView.webView);
                webView.jniCheckImgTagsSrcAttr(webView.webView);
                // When SVG is present, message 100 is not scheduled from here.
                if (webView.hasSvg) {
                    webView.jniSVGText(webView.webView);
                } else {
                    webView.messageHandler.sendEmptyMessageDelayed(100, 50L);
                }
                break;
                
            case 100:
                // Format 2 pages only query CalrovioMedia, and the script skips the call when that
                // object is absent; the page-number steps below run only for other formats.
                if (webView.bookSettings.epubFormat == 2) {
                    webView.webView.loadUrl("javascript:if (window.CalrovioMedia) { CalrovioMedia.getMediaInfos(false); }");
                }
                if (webView.hasMath) {
                    webView.injectMathJax();
                    webView.checkMathMlClass();
                }
                
                if (webView.bookSettings.epubFormat != 2) {
                    webView.jniGetCurrentPageCFI(webView.webView, 0);
                    webView.needsReload = true;
                    webView.setPageNumber(webView.pageIndex);
                }
                break;
                
            case 101:
                webView.jniGetCurrentPageCFI(webView.webView, 0);
                // The page content arrives in the message's obj field and is cast to String.
                String data = (String)msg.obj;
                webView.renderPage(data);
                webView.needsReload = true;
                webView.setPageNumber(webView.pageIndex);
                break;
                
            case 301:
                // navigating is set by FixedWebViewClient when a tap opens a link; while it is
                // true, the selection is kept.
                if (! webView.navigating) {
                    webView.clearSelection();
                }
                break;
                
            case 310:
                webView.jniGetHtml(webView.webView);
                break;
                
            case 316:
                String content = "";
                // Concatenates the text of each CSS file recorded in pendingItems, in the order
                // they were recorded.
                for (int i = 0; i < webView.pendingItems.size(); i ++) {
                    String fullPath = (String)webView.pendingItems.get(i);
                    String zipItemName = FileUtil.resolveSdcardPath(webView.context, fullPath, webView.getSpineOpfDir()).replace(webView.getSpineOpfDir() + "/", "");
                    content += FileUtil.readTextFile(webView.getSpineOpfDir(), zipItemName, webView.bookSettings.epubFileName, webView.bookSettings.drmId, webView.bookSettings.drmVersion, webView.context);
                }
                // Line breaks are removed and double quotes become single quotes, so a {\n font:
                // "x" } becomes a { font: 'x' }.
                content = content.replaceAll("(\\r|\\n)", "").replace("\"", "'");
                webView.replaceMathMlClass(content);
                break;
                
            case 317:
                if (webView.hasMath) {
                    webView.jniCalrovioProcessMathML(webView.webView);
                }
                break;
                
            case 400:
                if (webView.fallbackImages != null && webView.fallbackImages.size() > 0) {
                    // semicolon-separated source and replacement lists
                    String src = "";
                    String dst = "";
                    // Each entry adds its href and its fallback, each followed by a semicolon. For
                    // example, a.svg→a.png and b.svg→b.png give src "a.svg;b.svg;" and dst
                    // "a.png;b.png;", which keeps both lists index-aligned.
                    for (int i = 0; i < webView.fallbackImages.size(); i ++) {
                        src += ((Reference)webView.fallbackImages.get(i)).href + ";";
                        dst += ((Reference)webView.fallbackImages.get(i)).fallback + ";";
                    }
                    if (src.length() > 0 && dst.length() > 0) {
                        webView.jniReplaceImgTagSrcAttr(webView.webView, src, dst);
                    }
                    webView.fallbackImages.clear();
                    // With the list set to null, later 400 messages do nothing until
                    // fallbackImages is assigned again.
                    webView.fallbackImages = null;
                }
                break;
        }
    }
}
