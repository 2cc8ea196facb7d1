/*
 * Forwards a select-button tap to the adapter's callback with the row position taken from the
 * button's tag and a fixed third argument of 0.
 */
package com.calrovio.epub.reader.file;

import android.view.View;

class SelectButtonClickListener implements View.OnClickListener
{
	final FileListAdapter adapter;

	SelectButtonClickListener(FileListAdapter listAdapter)
	{
		adapter = listAdapter;
	}

	public void onClick(View view)
	{
		int rowPosition = (Integer)view.getTag();
		adapter.callback.onItemChanged(view, rowPosition, 0);
	}
}
