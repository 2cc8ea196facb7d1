/*
 * A button given this listener gets only the dialog's own default handling, which for AlertDialog
 * buttons is dismissing it.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

/**
 * A dialog click listener that does nothing.
 */
class FixedWebViewDialogClickListener implements DialogInterface.OnClickListener
{
    final FixedWebView webView;
    
    FixedWebViewDialogClickListener(FixedWebView webView)
    {
        this.webView = webView;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // ignore
    }
}
