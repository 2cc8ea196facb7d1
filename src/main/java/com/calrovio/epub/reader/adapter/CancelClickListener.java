/*
 * Forwards a tap on a row's cancel button to the ActionHost as group 1, code 20, with the position
 * getView stored in the button's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
    final BookBuyListAdapter adapter;
    
    CancelClickListener(BookBuyListAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        adapter.actionCallback.onItemAction(view, position, 1, 20, null, 0);
    }
}
