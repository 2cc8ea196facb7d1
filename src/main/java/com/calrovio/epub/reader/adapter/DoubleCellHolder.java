/*
 * Holds the views of one two-column image list row, a left set and a right set, so a recycled row
 * is rebound without repeating the findViewById lookups.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class DoubleCellHolder {

	final ImageListAdapter owner;
	
	DoubleCellHolder(ImageListAdapter owner)
	{
		this.owner = owner;
	}
	
	public TextView titleLeft;
	public TextView pageLeft;
	public ImageView imageLeft;
	public TextView altTextLeft;
	public CheckBox checkLeft;
	
	public TextView titleRight;
	public TextView pageRight;
	public ImageView imageRight;
	public TextView altTextRight;
	public CheckBox checkRight;
}
