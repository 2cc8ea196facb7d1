/*
 * Editor action listener for the catalog search field that closes the soft keyboard when the
 * search or Enter action is received.
 */
package com.calrovio.epub.opds.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final OpdsCatalogViewer viewer;

	SearchEditorActionListener(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
		// IME_NULL is the action reported for the Enter key. Returning true for both actions
		// consumes the event so the field does not handle it further.
		case EditorInfo.IME_NULL:
		case EditorInfo.IME_ACTION_SEARCH:
			// Close the input method immediately
			viewer.hideKeyboard();
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
}
