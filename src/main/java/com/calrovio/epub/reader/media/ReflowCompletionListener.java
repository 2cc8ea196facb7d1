/*
 * When the media player completes, shows the layer's video controller again if it is hidden, and
 * calls resetSmilMode when the layer is in SMIL mode.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.view.View;

class ReflowCompletionListener implements MediaPlayer.OnCompletionListener {
	final ReflowMediaLayer layer;

	ReflowCompletionListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (this.layer.videoController.getVisibility() != View.VISIBLE)
			this.layer.videoController.setVisibility(View.VISIBLE);
		if (this.layer.smilMode)
			this.layer.resetSmilMode();
	}
}
