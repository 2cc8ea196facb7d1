/*
 * Decides whether a MediaPlayer error counts as handled. When media error reporting is on, night
 * mode is on and a content listener exists, the listener's isNoteInRange answer for the error
 * codes is returned.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class PlayerErrorListener implements MediaPlayer.OnErrorListener{
	final MediaOverlayPlayer controller;
	
	PlayerErrorListener(MediaOverlayPlayer player){
		this.controller = player;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(AppConfig2.reportMediaErrors){
			if(ReaderState.isNightMode){
				if(ContentListenerHolder.getListener() != null){
					return ContentListenerHolder.getListener().isNoteInRange(what, extra);
				}
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not then call the
		// completion listener.
		return true;
	}

}
