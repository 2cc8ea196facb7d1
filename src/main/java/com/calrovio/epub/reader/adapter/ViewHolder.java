/*
 * Holds the label TextView of one ItemAdapter row; label stays null until assigned.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.TextView;

/**
 * Caches the label of a spinner row so recycled rows skip findViewById.
 */
class ViewHolder {
	final ItemAdapter owner;
	
	ViewHolder(ItemAdapter owner)
	{
		this.owner = owner;
	}
	
	public TextView label;
}
