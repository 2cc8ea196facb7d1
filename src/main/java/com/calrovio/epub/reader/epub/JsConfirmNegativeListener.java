/*
 * Cancel button listener for the JavaScript confirm dialog: it cancels the JsResult, so the page's
 * confirm() returns false, the same outcome as dismissing the dialog.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * The negative listener for js confirm.
 */
class JsConfirmNegativeListener implements DialogInterface.OnClickListener
{
    final JsResult result;
    final FixedWebChromeClient chromeClient;
    
    JsConfirmNegativeListener(FixedWebChromeClient chromeClient, JsResult result)
    {
        this.result = result;
        this.chromeClient = chromeClient;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        result.cancel();
    }
}
