/*
 * Redraws the adapter's list on every message it receives, whatever the message's what field or
 * contents hold.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

class RefreshHandler2 extends Handler
{
    final BookBuyListAdapter adapter;
    
    RefreshHandler2(BookBuyListAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void handleMessage(Message msg)
    {
        adapter.notifyDataSetChanged();
    }
}
