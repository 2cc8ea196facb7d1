/*
 * Single-column image row checkbox handler: it forwards the item index from the view's tag, with 1
 * if now checked and 0 otherwise, to the adapter.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

class SingleCheckListener implements View.OnClickListener {
	final ImageListAdapter adapter;
	
	SingleCheckListener(ImageListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		Integer i = (Integer) v.getTag();
		CheckBox cb = (CheckBox) v;
		
		if (cb.isChecked()) {
			adapter.onItemChanged(v, i, 1);
		} else {
			adapter.onItemChanged(v, i, 0);
		}
	}
}
