/*
 * Reports a tap on a tag row as group 2, code 300, passing the LayoutSettings item's tagName with
 * final argument 3, as every tag listener here does.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class TagActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    TagActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 300, item.tagName, 3);
    }
}
