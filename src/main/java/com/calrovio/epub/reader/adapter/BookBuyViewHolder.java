/*
 * Holds one book row's child views and the adapter that made it; all view fields are public and
 * start null until the row's creator fills them.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches a book list row's child views so recycled rows skip findViewById.
 */
class BookBuyViewHolder {
	final BookBuyListAdapter owner;
	
	BookBuyViewHolder(BookBuyListAdapter owner)
	{
		this.owner = owner;
	}
	
	public ImageView thumb;
	public TextView title;
	public TextView authorPublisher;
	public FrameLayout readingBarArea;
	public LinearLayout readingBarTotalPage;
	public LinearLayout readingBarCurrentPage;
	public ImageView downloadButton;
	public ImageView downloadCancelButton;
	public ImageView selectButton;
	public LinearLayout downloadProgress;
	public LinearLayout listContents;
	public LinearLayout listviewFooter;
}
