/*
 * Cancel listener for the JavaScript alert dialog built in FixedWebChromeClient: dismissing the
 * dialog without pressing OK cancels the JsResult, so the page's waiting alert() call returns.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * The cancel listener for js alert.
 */
class JsAlertCancelListener implements DialogInterface.OnCancelListener
{
    final JsResult result;
    final FixedWebChromeClient chromeClient;
    
    JsAlertCancelListener(FixedWebChromeClient chromeClient, JsResult result)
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
