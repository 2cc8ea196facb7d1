/*
 * Handles media player errors for a reflow media layer. When delegate mode, night mode and a
 * content listener all hold, the listener's isNoteInRange result decides. Otherwise a media error
 * toast is shown and the error counts as handled.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.util.Alerts;

class ErrorNotifyListener implements MediaPlayer.OnErrorListener {
	final ReflowMediaLayer layer;

	ErrorNotifyListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean b = false;
		if (AppConfig2.delegateErrors && ReaderState.isNightMode
				&& ContentListenerHolder.getListener() != null) {
			b = ContentListenerHolder.getListener().isNoteInRange(what, extra);
		} else {
			Alerts.showToast(layer.context, R.string.msg_media_error);
			// True stops MediaPlayer from going on to call the completion listener after this
			// error.
			b = true;
		}
		return b;
	}
}
