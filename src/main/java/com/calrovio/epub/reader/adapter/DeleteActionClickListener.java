/*
 * Reports a tap to BookThumbAdapter's listener as group 2, code 200, passing the LayoutSettings
 * item's shareText and final argument 2; the view's tag must hold an Integer.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.model.LayoutSettings;

class DeleteActionClickListener implements View.OnClickListener
{
    final BookThumbAdapter adapter;
    
    DeleteActionClickListener(BookThumbAdapter adapter)
    {
        this.adapter = adapter;
    }
    public void onClick(View view)
    {
        int position = (Integer)view.getTag();
        LayoutSettings item = (LayoutSettings)adapter.getItem(position);
        adapter.listener.onItemAction(view, position, 2, 200, item.shareText, 2);
    }
}
