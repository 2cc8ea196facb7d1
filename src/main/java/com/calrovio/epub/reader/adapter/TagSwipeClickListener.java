/*
 * Handles a row's tag button by switching the holder's tag controls to their busy state, then
 * reporting group 2, code 100 with the item's tagName and 3. The holder is fixed when the listener
 * is made, while the position is read from the clicked view's tag on each tap.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class TagSwipeClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    final selectionCallback holder;
    
    TagSwipeClickListener(BookThumbAdapter adapter, selectionCallback holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        // Skipped while adapter.downloading. Otherwise tag cancel and progress are shown, and cancel is
        // tagged with the position it reports.
        if(adapter.downloading == false) {
        	// The views change before the host call, so the row shows as busy while onItemAction
        	// runs.
        	holder.tagButton.setVisibility(View.GONE);
    		holder.tagCancelButton.setVisibility(View.VISIBLE);
    		holder.tagCancelButton.setTag(position);
	        holder.tagProgress.setVisibility(View.VISIBLE);
	        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
	        adapter.listener.onItemAction(view, position, 2, 100, item.tagName, 3);
        }
    }
}
