/*
 * Relays user drags of the menu's volume bar to the menu's controller.
 */
package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MediaOverlayMenu menu;

	VolumeSeekListener(MediaOverlayMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress set from code reports fromUser false and so changes no volume.
		if (fromUser) {
			menu.controller.setVolume(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
