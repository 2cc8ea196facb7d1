/*
 * Handles media player errors for a reflow media layer. It reports the error as handled (true)
 * unless delegate mode, night mode and a registered content listener all hold; in that case the
 * listener's isNoteInRange answer is returned.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class ErrorDelegateListener implements MediaPlayer.OnErrorListener {
	final ReflowMediaLayer layer;

	ErrorDelegateListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error was handled, while false makes it go on to
		// call the completion listener.
		boolean b = true;
		if (AppConfig2.delegateErrors && ReaderState.isNightMode
				&& ContentListenerHolder.getListener() != null) {
			b = ContentListenerHolder.getListener().isNoteInRange(what, extra);
		}
		return b;
	}
}
