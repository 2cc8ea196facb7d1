/*
 * OK button listener for the JavaScript alert dialog built in FixedWebChromeClient: pressing OK
 * confirms the JsResult, so the page's waiting alert() call returns.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * The ok listener for js alert.
 */
class JsAlertOkListener implements DialogInterface.OnClickListener
{
    final JsResult result;
    final FixedWebChromeClient chromeClient;
    
    JsAlertOkListener(FixedWebChromeClient chromeClient, final JsResult result)
    {
        this.result = result;
        this.chromeClient = chromeClient;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        result.confirm();
    }
}
