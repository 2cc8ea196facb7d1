package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one single-column image list row so the adapter can rebind a recycled row
 * without new lookups.
 */
class SingleCellHolder {
	final ImageListAdapter owner;
	
	SingleCellHolder(ImageListAdapter owner)
	{
		this.owner = owner;
	}
	
	public TextView title;
	public TextView page;
	public ImageView image;
	public TextView altText;
	public CheckBox check;		
}
