/*
 * Forwards volume bar drags to the owning popup's MenuControl. Changes made in code arrive with
 * fromUser false and are ignored, so settings updates are not echoed back as seeks.
 */
package com.calrovio.epub.lib.example.popup;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

class MediaVolumeListener implements OnSeekBarChangeListener {

	final MediaOverlayPopup owner;

	MediaVolumeListener(MediaOverlayPopup owner) {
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
