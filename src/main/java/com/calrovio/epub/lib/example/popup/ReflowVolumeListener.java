/*
 * Passes volume bar changes made by the user to the owning reflow popup's MenuControl as
 * onSeekProgress. Updates set from code arrive with fromUser false and are skipped.
 */
package com.calrovio.epub.lib.example.popup;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

class ReflowVolumeListener implements OnSeekBarChangeListener {

	final ReflowMediaOverlayPopup owner;

	ReflowVolumeListener(ReflowMediaOverlayPopup owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar volumeSeekBar, int volume,
			boolean fromUser) {
		if (fromUser) {
			owner.mediaControl.onSeekProgress(volume);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
