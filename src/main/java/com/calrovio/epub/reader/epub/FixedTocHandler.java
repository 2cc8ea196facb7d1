/*
 * Runs FixedTocList loads from messages: what 1 calls loadToc, what 2 calls loadShelf, other
 * values are ignored; both run on the Looper of the thread that built the handler.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

/**
 * The toc list handler.
 */
class FixedTocHandler extends Handler
{
    final FixedTocList tocList;
    
    FixedTocHandler(FixedTocList tocList)
    {
        super();
        this.tocList = tocList;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 1:
                tocList.loadToc();
                break;
            case 2:
                tocList.loadShelf();
                break;
        }
    }
}
