/*
 * Editor-action handler for the memo field that claims only the Done action and takes no other
 * action itself.
 */
package com.calrovio.epub.lib.example.popup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class MemoEditorActionListener implements OnEditorActionListener {

	final MemoPopup owner;
	
	MemoEditorActionListener(MemoPopup owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action is consumed
		boolean stopWork = actionId == EditorInfo.IME_ACTION_DONE;
		// Returning false for every other action lets the field apply its default handling.
		return stopWork;
	}

}
