/*
 * Implements the media player's completion callback for a reflow media layer and keeps a reference
 * to that layer.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final ReflowMediaLayer layer;

	CompletionListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}
}
