/*
 * Reports a tap as group 2, code 300 with the item's shareText and final argument 2;
 * TagActionClickListener sends the same code with tagName and 3.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class ShareActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    ShareActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 300, item.shareText, 2);
    }
}
