/*
 * MediaPlayer error listener whose return value tells the player whether the error was handled. It
 * returns true unless media is enabled, bookmark mode is on and a content listener exists; in that
 * case the listener's isNoteInRange(what, extra) decides.
 */
package com.calrovio.epub.reader.epub;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class MediaErrorListener implements MediaPlayer.OnErrorListener {
	final FixedLayoutBook book;

	MediaErrorListener(FixedLayoutBook book) {
		this.book = book;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		return (!AppConfig2.mediaEnabled
				|| !ReaderState.isBookmarkMode || ContentListenerHolder.getListener() == null) ? true
				: ContentListenerHolder.getListener().isNoteInRange(what, extra);
	}
}
