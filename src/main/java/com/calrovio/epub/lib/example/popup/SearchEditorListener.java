/*
 * Starts the owner's search on the keyboard Search action or on IME_NULL, which is sent for an
 * Enter key press.
 */
package com.calrovio.epub.lib.example.popup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class SearchEditorListener implements OnEditorActionListener {
	
	final TextSearchPopup owner;
	
	SearchEditorListener(TextSearchPopup owner) {
		this.owner = owner;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean stopWork = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			owner.startSearch();
			// Only the Search action is claimed; after IME_NULL the field still runs its default
			// handling.
			stopWork = true;
		} else if (actionId == EditorInfo.IME_NULL) {
			owner.startSearch();
		}
		return stopWork;
	}

}
