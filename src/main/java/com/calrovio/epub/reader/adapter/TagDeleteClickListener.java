/*
 * Sends group 2, code 200 with the item's tagName and final argument 3; DeleteActionClickListener
 * uses the same code with shareText and 2.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class TagDeleteClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    TagDeleteClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 200, item.tagName, 3);
    }
}
