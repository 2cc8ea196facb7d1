/*
 * Handles a row's download button. Unless the adapter's downloading flag is set, it swaps the
 * button for cancel and progress at once, then reports group 1, code 10.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class DownloadClickListener implements View.OnClickListener
{
    final BookBuyListAdapter adapter;
    final BookBuyViewHolder holder;
    
    DownloadClickListener(BookBuyListAdapter adapter, BookBuyViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        if(adapter.downloading == false) {
        	holder.downloadButton.setVisibility(View.GONE);
        	holder.downloadCancelButton.setVisibility(View.VISIBLE);
        	// Tagging cancel here lets CancelClickListener report this row before getView runs
        	// again.
        	holder.downloadCancelButton.setTag(position);
        	holder.downloadProgress.setVisibility(View.VISIBLE);
        	adapter.actionCallback.onItemAction(view, position, 1, 10, null, 0);
        }
    }
}
