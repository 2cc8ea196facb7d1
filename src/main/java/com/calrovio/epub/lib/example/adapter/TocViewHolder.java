/*
 * Holds every view of a navigation row; TocListAdapter switches their visibility by list type, so
 * one layout serves them all.
 */
package com.calrovio.epub.lib.example.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class TocViewHolder {
	public LinearLayout contents;
	public ImageView leftThumbnail;
	public ImageView rightThumbnail;
	public TextView title;
	public TextView page;
	public TextView date;
	public TextView content;
	public TextView memo;
	public LinearLayout centerPoint;
}
