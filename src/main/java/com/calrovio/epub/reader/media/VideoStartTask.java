/*
 * Starts a reflow media layer's video when run. It seeks to the pending seek, to 0, or to the seek
 * bar's progress, then starts the view, clears videoStopped and posts message 5 to the handler
 * after 20 ms.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class VideoStartTask implements Runnable {
	final ReflowMediaLayer layer;
	
	VideoStartTask(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void run() {
		if (layer.videoStopped) {
		}

		// seekPending is shared with AudioStartTask, so whichever task runs first uses up the
		// pending seek.
		if (layer.seekPending) {
			layer.seekPending = false;

			layer.videoView.seekTo(layer.pendingVideoSeek);
		} else if (layer.videoPosition == 0) {
			layer.videoView.seekTo(0);
		} else {
			layer.videoView.seekTo(layer.videoSeekBar.getProgress());
		}

		layer.videoView.start();
		layer.videoStopped = false;

		Message msg = layer.handler.obtainMessage(5);
		layer.handler.sendMessageDelayed(msg, 20L);
	}
}
