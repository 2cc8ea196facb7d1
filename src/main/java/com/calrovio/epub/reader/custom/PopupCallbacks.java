package com.calrovio.epub.reader.custom;

/**
 * Interface containing callbacks for messages passed on by
 * the KeyBoardHandler.
 */
public interface PopupCallbacks {
	/**
	 * Called when an item is selected.
	 * @param index The index of the item selected
	 */
	public void onItemSelected(int index)
;
	/**
	 * Called on a hide message.
	 */
	public void onHide();
}
