/*
 * Handles browser-chrome events for a FixedWebView. Console output is dropped. Geolocation prompts
 * and JavaScript alert and confirm calls become AlertDialogs. Full-screen custom views are shown
 * or hidden through the web view. For epubFormat 2, custom-view calls get the default
 * WebChromeClient behaviour; for other formats the client records the shown view in
 * customViewShowing and customViewCallback until onHideCustomView clears them.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.app.R;

/**
 * The web chrome client.
 */
final class FixedWebChromeClient extends WebChromeClient
{
    final FixedWebView webView;
    /**
     * True from the moment a FrameLayout is handed to showCustomView until the next
     * onHideCustomView, so a second hide does nothing.
     */
    boolean customViewShowing = false;
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    
    FixedWebChromeClient(FixedWebView webView)
    {
        super();
        this.webView = webView;
    }
    
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID)
    {
        // console messages are ignored
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
        // ask the user before activating geo permission.
        AlertDialog.Builder b = new AlertDialog.Builder(webView.context);
        // Every way out of the dialog answers the callback: OK grants the origin, Cancel or
        // dismissing denies it, and the last argument false means the answer is not retained.
        b.setMessage(origin);
        b.setTitle(webView.context.getString(R.string.label_inform));
        b.setPositiveButton(webView.context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.invoke(origin, true, false);
            }
        });
        b.setNegativeButton(webView.context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.invoke(origin, false, false);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                callback.invoke(origin, false, false);
            }
        });
        b.show();
    }
    
    @Override
    public void onHideCustomView()
    {
        if (webView.bookSettings.epubFormat == 2) {
            super.onHideCustomView();
        } else {
            if (customViewShowing) {
                webView.hideCustomView();
                // onCustomViewHidden is skipped when the callback's class name contains
                // ".chromium.", so only other implementations are notified; the flag and callback
                // are reset either way.
                if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                    customViewCallback.onCustomViewHidden();
                }
                customViewShowing = false;
                customViewCallback = null;
            }
        }
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(webView.context);
        b.setMessage(message);
        b.setTitle(webView.context.getString(R.string.label_inform));
        b.setPositiveButton(webView.context.getString(R.string.label_ok), new JsAlertOkListener(this, result));
        b.setOnCancelListener(new JsAlertCancelListener(this, result));
        b.show();
        
        // Returning true tells the WebView that this client shows the dialog, so the JsResult must
        // be confirmed or cancelled by the dialog's listeners.
        return true;
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(webView.context);
        b.setMessage(message);
        b.setTitle(webView.context.getString(R.string.label_inform));
        b.setPositiveButton(webView.context.getString(R.string.label_ok), new JsConfirmOkListener(this, result));
        b.setNegativeButton(webView.context.getString(R.string.label_cancel), new JsConfirmNegativeListener(this, result));
        // OK confirms; the Cancel button and dismissing the dialog both cancel, so the page's
        // confirm() returns false in either case.
        b.setOnCancelListener(new JsConfirmCancelListener(this, result));
        b.show();
        
        return true;
    }
    
    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
    {
        if (webView.bookSettings.epubFormat == 2) {
            super.onShowCustomView(view, requestedOrientation, callback);
        } else {
            // requestedOrientation is dropped here; non-format-2 books go through the two-argument
            // path.
            onShowCustomView(view, callback);
        }
    }
    
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        if (webView.bookSettings.epubFormat == 2) {
            super.onShowCustomView(view, callback);
        } else {
            // Views that are not FrameLayouts are ignored: no flag is set and the callback is not
            // kept.
            if (view instanceof FrameLayout) {
                customViewShowing = true;
                customViewCallback = callback;
                webView.showCustomView((FrameLayout)view);
            }
        }
    }
}
