/*
 * Lets the user scrub the layer's video outside edit mode. Every progress change is stored in
 * videoPosition. Grabbing the thumb clears videoRunning, which ends the video poller's loop so it
 * stops writing to the bar, and pauses playback. Releasing either restarts playback, when the
 * button is selected, or seeks to the stored position.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

import com.calrovio.epub.reader.config.ReaderFlags;

class ReflowSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReflowMediaLayer layer;

	ReflowSeekBarListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!ReaderFlags.editMode)
			this.layer.videoPosition = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (!ReaderFlags.editMode) {
			this.layer.videoRunning = false;
			this.layer.scheduleHideMessage(1);
			if (this.layer.videoView.isPlaying())
				this.layer.videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!ReaderFlags.editMode) {
			this.layer.scheduleHideMessage(0);
			if (this.layer.videoPlayButton.isSelected())
				this.layer.startVideo();
			else
				this.layer.seekVideo(this.layer.videoPosition);
		}
	}
}
