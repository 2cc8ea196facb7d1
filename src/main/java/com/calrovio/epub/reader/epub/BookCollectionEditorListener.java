package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor listener, for ENTER and keypad 'Search'.
 * <p>
 * Editor 리스너. ENTER와 키패드 'Search' 키 구분
 * 
 * 
 */
class BookCollectionEditorListener implements TextView.OnEditorActionListener {

	final BookCollectionList collection;

	BookCollectionEditorListener(BookCollectionList coll) {
		this.collection = coll;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;

		// The keypad Search action and IME_NULL, sent for a hardware Enter key, both search and
		// report the event handled.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			handled = true;
			collection.performSearch();
		}

		else if (actionId == EditorInfo.IME_NULL) {
			handled = true;
			collection.performSearch();
		}
		return handled;
	}
}
