/*
 * Sets the controller's completed flag when the player reaches the end of its media, and
 * PlaybackThread then advances as if clipEnd had been passed.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

	final MediaOverlayPlayer controller;
	
	PlayerCompletionListener(MediaOverlayPlayer player){
		this.controller = player;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		controller.completed = true;
	}

}
