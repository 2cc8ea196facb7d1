package com.calrovio.epub.reader.custom;

/**
 * Interface definition for a callback to be invoked when an action button
 * of a list row is pressed.
 */
public interface ListItemActionListener 
{
	/**
	 * Called when an action is requested on a row.
	 * @param position Position of the row in the list
	 * @param action The requested action: 0 edit (rename), 1 delete
	 */
	public void onItemAction(int position, int action);
}
