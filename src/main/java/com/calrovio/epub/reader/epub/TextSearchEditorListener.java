/*
 * Editor listener that submits the text search on the keyboard Search action or on ENTER
 * (IME_NULL).
 */
package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor listener for text searches.
 * <p>
 * 텍스트 검색용 에디터 리스너
 * 
 * 
 */
class TextSearchEditorListener implements TextView.OnEditorActionListener {

	final TextSearchList search;

	TextSearchEditorListener(TextSearchList searchList) {
		search = searchList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			handled = true;
			search.submitSearch();
		} else if (actionId == EditorInfo.IME_NULL) {
			// ENTER also submits but leaves handled false, so the event is reported as not
			// consumed; other actions do nothing.
			search.submitSearch();
		}

		return handled;
	}
}
