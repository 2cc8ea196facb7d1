/*
 * OK button listener for the JavaScript confirm dialog built in FixedWebChromeClient: pressing OK
 * confirms the JsResult, so the page's confirm() call returns true.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * The ok listener for js confirm.
 */
class JsConfirmOkListener implements DialogInterface.OnClickListener
{
    final JsResult result;
    final FixedWebChromeClient chromeClient;
    
    JsConfirmOkListener(FixedWebChromeClient chromeClient, final JsResult result)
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
