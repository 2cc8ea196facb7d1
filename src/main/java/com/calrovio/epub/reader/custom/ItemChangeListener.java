package com.calrovio.epub.reader.custom;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when an items's 
 * value has been modified.
 */
public interface ItemChangeListener 
{
	/**
	 * Called when the value of the item has changed.
	 * @param item The item that has changed its value.
	 * @param delta The change of the value.
	 * @param current The item's current value.
	 */
	public void onItemChanged(View item, int delta, int current);
}
