/*
 * Sends a tap as group 2, code 500 with the item's shareText and final argument 2.
 * PlayActionClickListener sends the same code with other arguments.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class ExportActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    ExportActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 500, item.shareText, 2);
    }
}
