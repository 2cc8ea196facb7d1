/*
 * Toggles a reflow media layer's audio on click. Clicks are ignored while the layer is disabled or
 * edit mode is on. A missing player shows a not-found toast. Otherwise it pauses when the play
 * button is selected and starts when it is not.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.util.Alerts;

class PlayPauseClickListener implements View.OnClickListener {
	final ReflowMediaLayer layer;

	PlayPauseClickListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onClick(View v) {
		if (layer.disabled || ReaderFlags.editMode)
			return;

		if (layer.audioPlayer == null) {
			Alerts.showToast(layer.context, R.string.msg_audio_file_not_found);
			return;
		}

		if (layer.audioPlayButton.isSelected()) {
			layer.pauseAudio();
		} else {
			layer.startAudio();
		}
	}
}
