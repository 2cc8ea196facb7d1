/*
 * Cancel listener for the JavaScript confirm dialog: dismissing it without pressing a button
 * cancels the JsResult, so the page's confirm() call returns false.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * The cancel listener for js confirm.
 */
class JsConfirmCancelListener implements DialogInterface.OnCancelListener
{
    final JsResult result;
    final FixedWebChromeClient chromeClient;
    
    JsConfirmCancelListener(FixedWebChromeClient chromeClient, JsResult result)
    {
        this.result = result;
        this.chromeClient = chromeClient;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        result.cancel();
    }
}
