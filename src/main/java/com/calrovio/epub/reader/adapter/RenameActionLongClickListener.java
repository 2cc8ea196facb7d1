package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class RenameActionLongClickListener implements View.OnLongClickListener
{
    final BookThumbAdapter adapter;
    
    RenameActionLongClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public boolean onLongClick(View view)
    {
    	int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 400, item.fileName, 0);
        // Returning true consumes the long press. Action 400 with fileName and final argument 0
        // matches the short click.
        return true;
    }
}
