/*
 * Keeps the page's contents layout in low-profile system UI while the window is fullscreen, and
 * visible otherwise, whenever system UI visibility changes.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class OnePageSystemUiListener implements View.OnSystemUiVisibilityChangeListener {
	final FixedLayoutBookOnePage page;

	OnePageSystemUiListener(FixedLayoutBookOnePage page) {
		this.page = page;
	}

	public void onSystemUiVisibilityChange(int visibility) {
		int flag = this.page.getWindow().getAttributes().flags;
		// FLAG_FULLSCREEN is 0x400 (1024), so this checks whether the flag is set in the window's
		// flags.
		if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 1024)
			this.page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			this.page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
