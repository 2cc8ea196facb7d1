/*
 * Handles page-load completion and resource loading for a FixedPageWebView. When a page finishes
 * loading in viewState 1, it either marks the view ready or schedules message 99 on the view's
 * pageHandler. Each resource request is served one of three ways: bytes from readDrmFileBytes
 * XOR-decoded with the book's drmId, bytes from readCssOrAsset under a non-default resource
 * loader, or a response built by DrmUtil for file type 2. Anything else gets the base class
 * result, which lets the WebView load the resource itself.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.XorKeyCodec;

import java.io.ByteArrayInputStream;

/**
 * The web view client.
 */
final class FixedPageWebViewClient extends WebViewClient
{
    final FixedPageWebView webView;
    
    FixedPageWebViewClient(FixedPageWebView webView)
    {
        super();
        this.webView = webView;
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        
        // Callbacks arriving in any other view state are ignored; a paused view is marked ready at
        // once instead of waiting 550 ms for message 99.
        if (webView.viewState != 1) {
            return;
        } else if (webView.isPaused) {
            webView.markReady();
        } else {
            webView.pageHandler.sendEmptyMessageDelayed(99, 550L);
        }
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (webView.isHighlighted(url)) {
            String deviceBased = webView.bookInfo.drmId;
            // Strips every occurrence of opfDir plus a slash, so a resolved path OEBPS/img/a.png
            // with opfDir OEBPS becomes the archive entry name img/a.png.
            String zipItemName = FileUtil.resolveSdcardPath(webView.context, url, webView.bookInfo.opfDir).replace(webView.bookInfo.opfDir + "/", "");
            byte[] bytes = FileUtil.readDrmFileBytes(webView.getSpineOpfDir(), zipItemName, webView.bookInfo.epubFileName, webView.bookInfo.drmId, webView.bookInfo.drmVersion, webView.context);
            // The drmId doubles as the XOR key; the decoded bytes go to the WebView with a MIME
            // type taken from the URL and a declared UTF-8 charset.
            bytes = XorKeyCodec.xorWithKey(bytes, deviceBased);
            return new WebResourceResponse(MimeTypes.mimeTypeOf(url), "UTF-8", new ByteArrayInputStream(bytes));
        } else if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
            // Only URLs containing CalrovioDummy_Dir are served from readCssOrAsset; all others load
            // normally.
            if (url.indexOf("CalrovioDummy_Dir") < 0) {
                return super.shouldInterceptRequest(view, url);
            } else {
                byte[] bytes = FileUtil.readCssOrAsset(url, webView.bookInfo.epubFormat);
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
            // A drmVersion of "-1" and any file type other than 2 both take the default load; only
            // type 2 goes through createDrmResourceResponse, and a null result from it also falls
            // back.
            if (webView.bookInfo.drmVersion.equals("-1")) {
                return super.shouldInterceptRequest(view, url);
            } else if (DrmUtil.getDrmFileType(webView.bookInfo.epubFileName, url, webView.bookInfo.drmVersion) != 2) {
                return super.shouldInterceptRequest(view, url);
            } else {
                WebResourceResponse response =
                    DrmUtil.createDrmResourceResponse(webView.context, url, webView.getSpineOpfDir(), webView.bookInfo.epubFileName, webView.bookInfo.drmId, webView.bookInfo.drmVersion);
                if (response == null) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    return response;
                }
            }
        }
    }
}
