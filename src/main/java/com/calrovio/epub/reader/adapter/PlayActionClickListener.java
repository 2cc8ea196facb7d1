/*
 * Passes the tapped row's coverPath to BookThumbAdapter's listener, taking the position from the
 * view's Integer tag and the LayoutSettings item at that position.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class PlayActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    PlayActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        // Action 500 is shared with export; the final argument 1 marks the cover path.
        adapter.listener.onItemAction(view, position, 2, 500, item.coverPath, 1);
    }
}
