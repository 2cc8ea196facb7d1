package com.calrovio.epub.reader.highlight;

public interface HighlightActionListener {

	/**
	 * Receives the action chosen in PenMenu: 1 insert, 2 delete, 3 memo, 4 search, 5 dictionary,
	 * 6 sns, 7 copy.
	 */
	public void onAction(int action);

}
