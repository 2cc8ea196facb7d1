/*
 * Makes the keyboard's done action save the memo by calling sendSaveResult.
 */
package com.calrovio.epub.reader.highlight;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's done action on the memo text saves the memo, as the save button does.
 */
class MemoEditorActionListener implements TextView.OnEditorActionListener {

	final HighLightMemo memo;

	MemoEditorActionListener(final HighLightMemo highLightMemo) {
		this.memo = highLightMemo;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;

		// Only IME_ACTION_DONE is consumed; returning false for any other action leaves TextView's
		// default handling in place.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			memo.sendSaveResult();
			handled = true;
		}

		return handled;
	}
}
