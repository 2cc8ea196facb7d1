/*
 * Rewinds a reflow media layer's audio on click by stopping it at position 0 and zeroing the seek
 * bar. It restarts playback only in smilMode, and clicks are ignored while disabled or in edit
 * mode.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ResetClickListener implements View.OnClickListener {
	final ReflowMediaLayer layer;

	ResetClickListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onClick(View v) {
		if (layer.disabled || ReaderFlags.editMode)
			return;

		layer.stopAudio(0);
		layer.audioSeekBar.setProgress(0);

		if (layer.smilMode) {
			layer.restartAudio();
		}
	}
}
