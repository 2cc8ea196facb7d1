package com.calrovio.epub.reader.custom;

import android.view.View;

import com.calrovio.epub.reader.model.BookItem;

/**
 * Interface definition for a callback to be invoked when a button of a shelf
 * row or cell is used. The shelf adapters call it; the shelf screens implement it.
 */
public interface ActionHost 
{
	/**
	 * Called when a row or cell action is triggered.
	 * @param view The view that was clicked
	 * @param position Row position in the adapter
	 * @param viewType 1 for the list adapter, 2 for the thumbnail adapter
	 * @param action Action code: 10 download, 20 cancel, 30 select (list);
	 *               100 download, 200 cancel, 300 tap, 400 long press, 500 select (thumbnails)
	 * @param item The book of the cell, or null for list rows
	 * @param itemPosition Cell index within the thumbnail row, 0 for list rows
	 */
	public void onItemAction(View view, int position, int viewType, int action, BookItem item, int itemPosition);
}
