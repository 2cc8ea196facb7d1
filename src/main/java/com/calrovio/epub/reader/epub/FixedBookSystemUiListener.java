/*
 * Keeps the book's contents layout in low-profile system UI while the window is fullscreen, and
 * visible otherwise, whenever system UI visibility changes.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class FixedBookSystemUiListener implements View.OnSystemUiVisibilityChangeListener {
	final FixedLayoutBook book;

	FixedBookSystemUiListener(FixedLayoutBook book) {
		this.book = book;
	}

	public void onSystemUiVisibilityChange(int visibility) {
		int flag = this.book.getWindow().getAttributes().flags;
		// FLAG_FULLSCREEN is 0x400, so comparing with 1024 tests whether that flag is set.
		if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024)
			this.book.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			this.book.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
