package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

import com.calrovio.epub.reader.common.ReaderFlags;

class ReflowSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReflowMediaLayer layer;

	ReflowSeekBarListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only records the position; the actual seek happens when dragging stops.
		if (!ReaderFlags.selectionMode)
			this.layer.seekPosition = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (!ReaderFlags.selectionMode) {
			// Clearing audioPlaying ends the audio poller loop during the drag, and passing 1
			// cancels the hide timer.
			this.layer.audioPlaying = false;
			this.layer.scheduleControlsHide(1);
			if (this.layer.audioPlayer.isPlaying())
				this.layer.audioPlayer.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!ReaderFlags.selectionMode) {
			this.layer.scheduleControlsHide(0);
			// If the play button is selected, playback resumes; otherwise the player only seeks to
			// the dragged position.
			if (this.layer.audioPlayButton.isSelected())
				this.layer.playAudio();
			else
				this.layer.seekAudio(this.layer.seekPosition);
		}
	}
}
