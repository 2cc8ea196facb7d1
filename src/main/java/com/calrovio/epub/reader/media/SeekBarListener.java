/*
 * Links the audio seek bar to its layer when not in edit mode. Progress updates audioPosition, and
 * starting a drag pauses a playing player. Releasing the bar starts audio again if the play button
 * is selected.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

import com.calrovio.epub.reader.config.ReaderFlags;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReflowMediaLayer layer;

	SeekBarListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!ReaderFlags.editMode) {
			// fromUser is not checked, so changes set from code also update audioPosition.
			layer.audioPosition = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (!ReaderFlags.editMode) {
			layer.audioRunning = false;
			if (layer.audioPlayer.isPlaying()) {
				layer.audioPlayer.pause();
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (ReaderFlags.editMode)
			return;

		if (layer.audioPlayButton.isSelected()) {
			layer.startAudio();
		}
	}
}
