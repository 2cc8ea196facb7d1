/*
 * Connects a FixedWebView's WebView to the reader. It starts post-load work by sending messages to
 * the view's messageHandler, reports load errors, serves intercepted resources and turns link taps
 * into openLink calls. Resource requests use the same three routes as the page client. Every .css
 * URL that does not take the first route is added to pendingItems, which the handler's message 316
 * later reads back. All key events are claimed, and the WebView never follows a URL itself.
 */
package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.XorKeyCodec;

import java.io.ByteArrayInputStream;

/**
 * The web view client.
 */
final class FixedWebViewClient extends WebViewClient
{
    final FixedWebView webView;
    
    FixedWebViewClient(FixedWebView webView)
    {
        super();
        this.webView = webView;
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        
        // Outside viewState 1 nothing is scheduled. A non-empty page starts with message 99 at
        // once; an empty one skips it and, after 50 ms, goes straight to 101 for epubFormat 2 or
        // to 100 otherwise.
        if (webView.viewState != 1) {
            return;
        } else if (! webView.emptyContent) {
            webView.messageHandler.sendEmptyMessage(99);
        } else if (webView.bookSettings.epubFormat == 2) {
            webView.messageHandler.sendEmptyMessageDelayed(101, 50L);
        } else {
            webView.messageHandler.sendEmptyMessageDelayed(100, 50L);
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        // Errors go to the registered content listener only when error reporting is on, bookmark
        // mode is active and a listener exists. Otherwise the user sees the not-found message,
        // which is also shown as error text with a fixed code prefix and the WebView error code.
        if (AppConfig2.reportErrors && ReaderState.isBookmarkMode && ContentListenerHolder.getListener() != null) {
            ContentListenerHolder.getListener().onReceivedError(errorCode, description, failingUrl);
        } else {
            String message = webView.context.getString(R.string.msg_epub_file_not_found);
            webView.showMessage(message);
            Alerts.showErrorText(webView.context, "01091922:" + errorCode + "/" + message);
        }
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (webView.containsItem(url)) {
            String deviceBased = webView.bookSettings.drmId;
            // Removes every opfDir-plus-slash occurrence to get the name of the entry inside the
            // EPUB archive.
            String zipItemName = FileUtil.resolveSdcardPath(webView.context, url, webView.bookSettings.opfDir).replace(webView.bookSettings.opfDir + "/", "");
            byte[] bytes = FileUtil.readDrmFileBytes(webView.getSpineOpfDir(), zipItemName, webView.bookSettings.epubFileName, webView.bookSettings.drmId, webView.bookSettings.drmVersion, webView.context);
            bytes = XorKeyCodec.xorWithKey(bytes, deviceBased);
            return new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(bytes));
        } else {
            // Recorded before the loader decision, so CSS is remembered whether or not this method
            // serves it; toLowerCase makes .CSS match too.
            if (url.toLowerCase().endsWith(".css")) {
                webView.pendingItems.add(url);
            }
            
            if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
                // Only URLs containing CalrovioDummy_Dir are served from readCssOrAsset; a null read
                // falls back to default loading.
                if (url.indexOf("CalrovioDummy_Dir") < 0) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    byte[] bytes = FileUtil.readCssOrAsset(url, webView.bookSettings.epubFormat);
                    if (bytes == null) {
                        return super.shouldInterceptRequest(view, url);
                    } else {
                        WebResourceResponse response = new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(bytes));
                        if (response == null) {
                            return super.shouldInterceptRequest(view, url);
                        } else {
                            return response;
                        }
                    }
                }
            } else {
                // A drmVersion of "-1" or a file type other than 2 loads normally, and so does a
                // null response from createDrmResourceResponse.
                if (webView.bookSettings.drmVersion.equals("-1")) {
                    return super.shouldInterceptRequest(view, url);
                } else if (DrmUtil.getDrmFileType(webView.bookSettings.epubFileName, url, webView.bookSettings.drmVersion) != 2) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    WebResourceResponse response =
                        DrmUtil.createDrmResourceResponse(webView.context, url, webView.getSpineOpfDir(), webView.bookSettings.epubFileName, webView.bookSettings.drmId, webView.bookSettings.drmVersion);
                    if (response == null) {
                        return super.shouldInterceptRequest(view, url);
                    } else {
                        return response;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
    {
        // Returning true keeps every key event away from the WebView, so the host handles it.
        return true;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Only a single tap without movement opens the link. navigating is set first, so the
        // handler's message 301 then skips clearing the selection.
        if (!webView.gestureTracker.moved && webView.gestureTracker.getTapCount() == 1) {
            webView.navigating = true;
            webView.openLink(url);
        }
        
        // the web view itself never navigates
        return true;
    }
}
