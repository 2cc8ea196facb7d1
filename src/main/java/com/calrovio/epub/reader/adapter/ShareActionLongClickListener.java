/*
 * Long-press counterpart of the share click: it reports code 400 instead of 300, with the same
 * shareText and final argument 2.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class ShareActionLongClickListener implements View.OnLongClickListener
{
    final BookThumbAdapter adapter;
    
    ShareActionLongClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public boolean onLongClick(View view)
    {
    	int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 400, item.shareText, 2);
		// True tells Android the long press was handled, so no click is also delivered for it.
		return true;
    }
}
