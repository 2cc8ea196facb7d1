package com.calrovio.epub.lib.example.popup;

/**
 * Kind of annotation the memo popup menu is editing.
 */
public enum MemoMode {
	/**
	 * Set by onTouch. Color and remove edits go to the PageListener callback.
	 */
	HIGHLIGHT,
	/**
	 * Set by onSelectRange. Color and remove edits go to the NavigationControl callback.
	 */
	MEMO
}
