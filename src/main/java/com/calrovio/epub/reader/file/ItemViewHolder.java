/*
 * Holds the icon, name, date, size and select button views of one file list row; it is stored in
 * the row's tag so recycled rows skip findViewById.
 */
package com.calrovio.epub.reader.file;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {

	final ExternalBookFileAdapter adapter;

	ItemViewHolder(ExternalBookFileAdapter adapter){
		this.adapter = adapter;
	}

	public ImageView iconFolder;
	public ImageView iconEpub;
	public TextView nameView;
	public TextView dateView;
	public TextView sizeView;
	public ImageView selectButton;
}
