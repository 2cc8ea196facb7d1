/*
 * Starts or resumes a reflow media layer's audio when run. If the layer's audio is stopped, it
 * first builds a new MediaPlayer from the layer's media source. If that fails, it hands the source
 * to the content listener or shows a toast and goes no further. Otherwise it seeks, starts
 * playback, clears the stopped flag and posts message 2 to the layer's handler 20 ms later.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.FileUtil;

class AudioStartTask implements Runnable {
	final ReflowMediaLayer layer;

	AudioStartTask(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void run() {
		if (layer.audioStopped) {
			Uri uri = FileUtil.parseUri(layer.mediaInfo.src);
			layer.audioPlayer = MediaPlayer.create(layer.context, uri);
			
			// A null player means MediaPlayer.create could not open the source. In delegate mode,
			// with bookmark mode on and a listener registered, the path goes to the listener
			// instead of an error toast.
			if(layer.audioPlayer == null && AppConfig2.delegateErrors && 
					ReaderState.isBookmarkMode && ContentListenerHolder.getListener() != null){
				ContentListenerHolder.dispatchFile(layer.mediaInfo.src);
				return;
			}
			
			if (layer.audioPlayer == null) {
				Alerts.showToast(layer.context, R.string.msg_audio_file_not_found);
				return;
			}			
			layer.audioPlayer.setOnErrorListener(new PlayerErrorListener2(this));
		}

		// A pending seek takes priority and is cleared so it applies only once. Otherwise a
		// position of 0 restarts from the start, and any other position resumes from the seek
		// bar's progress.
		if (layer.seekPending) {
			layer.seekPending = false;

			layer.audioPlayer.seekTo(layer.pendingAudioSeek);
		} else if (layer.audioPosition == 0) {
			layer.audioPlayer.seekTo(0);
		} else {
			layer.audioPlayer.seekTo(layer.audioSeekBar.getProgress());
		}

		layer.audioPlayer.start();
		layer.audioStopped = false;

		Message msg = layer.handler.obtainMessage(2);
		layer.handler.sendMessageDelayed(msg, 20L);
	}
}
