/*
 * Hides the shelf's keyboard when the search box's IME action is search or unspecified and reports
 * the action handled; other actions return false for default handling.
 */
package com.calrovio.epub.store.order;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

	final BookShelfMain shelf;

	SearchEditorActionListener(BookShelfMain ss) {
		shelf = ss;
	}
	@Override
public boolean onEditorAction(TextView v, int action, KeyEvent event) {
	switch (action) {
	case EditorInfo.IME_ACTION_UNSPECIFIED:
	case EditorInfo.IME_ACTION_SEARCH:
		shelf
		.hideKeyboard();
		return true;
	default:
		return false;
	}
}
}
