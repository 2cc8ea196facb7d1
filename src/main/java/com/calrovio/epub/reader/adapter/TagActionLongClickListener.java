/*
 * A long press on a tag row reports code 400 with tagName and 3, parallel to
 * TagActionClickListener's code 300.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class TagActionLongClickListener implements View.OnLongClickListener
{
    final BookThumbAdapter adapter;
    
    TagActionLongClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public boolean onLongClick(View view)
    {
    	int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 400, item.tagName, 3);
		// Consuming the press keeps a click from also firing for it.
		return true;
    }
}
