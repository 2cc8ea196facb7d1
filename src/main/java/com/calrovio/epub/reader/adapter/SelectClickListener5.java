/*
 * Forwards a tap on a row's select toggle as group 1, code 30; getView sets the position tag only
 * while the toggle is shown.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class SelectClickListener5 implements View.OnClickListener
{
    final BookBuyListAdapter adapter;
    
    SelectClickListener5(BookBuyListAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        adapter.actionCallback.onItemAction(view, position, 1, 30, null, 0);
    }
}
