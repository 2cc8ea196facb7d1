/*
 * Reloads on every keystroke by posting 100 rather than calling reloadBooks, so the reload runs on
 * refreshHandler's thread. The before and after callbacks do nothing.
 */
package com.calrovio.epub.store.order;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the shelf whenever the search text changes; reloadBooks reads the text while the search
 * bar is shown.
 */
class SearchTextWatcher implements TextWatcher {

	final BookShelfMain shelf;

	SearchTextWatcher(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires for any edit, including deletions and pasted text; no debounce is applied, so each
		// change queues its own reload.
		shelf.refreshHandler.sendEmptyMessage(100);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
