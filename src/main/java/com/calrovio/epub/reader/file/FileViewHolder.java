/*
 * Caches the views of one file-list cell so a recycled cell can be rebound without repeated
 * lookups, and keeps the owning adapter.
 */
package com.calrovio.epub.reader.file;

import android.widget.ImageView;
import android.widget.TextView;

class FileViewHolder
{
	final FileListAdapter adapter;
	public ImageView folderIcon;
	public ImageView epubIcon;
	public TextView fileName;
	public TextView fileSize;
	public TextView fileDate;
	public ImageView selectButton;

	FileViewHolder(FileListAdapter listAdapter)
	{
		adapter = listAdapter;
	}
}
