package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class ItemSwipeClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    final selectionCallback holder;
    
    ItemSwipeClickListener(BookThumbAdapter adapter, selectionCallback holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        // Ignored while adapter.downloading. Otherwise the action button is swapped for cancel and
        // progress before the host call, and cancel is tagged with the position.
        if(adapter.downloading == false) {
        	holder.actionButton.setVisibility(View.GONE);
    		holder.cancelButton.setVisibility(View.VISIBLE);
        	holder.cancelButton.setTag(position);
	        holder.progressView.setVisibility(View.VISIBLE);
	        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
	        adapter.listener.onItemAction(view, position, 2, 100, item.shareText, 2);
        }
    }
}
