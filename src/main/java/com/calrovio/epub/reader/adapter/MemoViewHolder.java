/*
 * Caches the views of one memo list row so a recycled row can be rebound without looking them up
 * again.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

class MemoViewHolder {
	final MemoListAdapter owner;
	
	MemoViewHolder(MemoListAdapter owner)
	{
		this.owner = owner;
	}
	
	public TextView title;
	public TextView page;
	public TextView date;
	public TextView selection;
	public TextView memoText;
	public CheckBox check;
}
