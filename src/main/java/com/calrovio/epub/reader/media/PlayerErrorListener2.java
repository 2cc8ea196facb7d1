/*
 * Error callback attached to the player that AudioStartTask creates. It returns true unless
 * delegate mode, night mode and a content listener all hold, in which case the listener's
 * isNoteInRange result is returned.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class PlayerErrorListener2 implements MediaPlayer.OnErrorListener {
	final AudioStartTask task;

	PlayerErrorListener2(AudioStartTask task) {
		this.task = task;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean b = true;
		if (AppConfig2.delegateErrors && ReaderState.isNightMode
				&& ContentListenerHolder.getListener() != null) {
			b = ContentListenerHolder.getListener().isNoteInRange(what, extra);
		}
		return b;
	}
}
