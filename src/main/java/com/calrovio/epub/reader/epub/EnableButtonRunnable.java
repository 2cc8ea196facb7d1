package com.calrovio.epub.reader.epub;

import android.widget.CompoundButton;

/**
 * Runnable that enables a button.
 * <p>
 * 버튼 활성화.
 * 
 */
class EnableButtonRunnable implements Runnable {

	final Settings settings;
	final CompoundButton button;

	EnableButtonRunnable(Settings settings, CompoundButton button) {
		this.settings = settings;
		this.button = button;
	}

	@Override
	public void run() {
		// Only re-enables the button; the stored Settings reference is not used here.
		button.setEnabled(true);
	}
}
