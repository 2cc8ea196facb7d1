/*
 * Checkbox handler for memo list rows: it forwards the row index held in the view's tag, with 1
 * for checked and 0 for unchecked, to the adapter.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

class MemoCheckListener implements View.OnClickListener {
	final MemoListAdapter adapter;
	
	MemoCheckListener(MemoListAdapter adapter)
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
