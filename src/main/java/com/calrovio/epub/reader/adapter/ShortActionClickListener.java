package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class ShortActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    ShortActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        // Items here must be LayoutSettings, or this cast throws. Sends fileName with action 300.
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 300, item.fileName, 0);
    }
}
