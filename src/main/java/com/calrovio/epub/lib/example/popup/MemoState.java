package com.calrovio.epub.lib.example.popup;

/**
 * State of the memo popup menu.
 */
public enum MemoState {
	/**
	 * Initial state. Menu clicks other than copy do nothing.
	 */
	NULL,
	/**
	 * Set by onDraw for a fresh selection.
	 */
	NEW_MODE,
	/**
	 * Set when an existing annotation is touched or selected.
	 */
	EDIT_MODE
}
