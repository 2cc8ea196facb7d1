/*
 * Dispatches numbered messages from the pollers and listeners to the layer: 1 and 2 start video or
 * audio polling, 3 and 6 set the video or audio seek bar to arg1, 4 stops video and resets SMIL
 * mode, 5 hides a playing controller, and 7 calls scheduleHideMessage(0).
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;

class ReflowHandler extends Handler {
	final ReflowMediaLayer layer;

	ReflowHandler(ReflowMediaLayer layer) {
		super();
		this.layer = layer;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			this.layer.startVideoPolling();
			break;
		case 2:
			this.layer.startAudioPolling();
			break;
		case 3:
			this.layer.videoSeekBar.setProgress(message.arg1);
			break;
		case 4:
			this.layer.stopVideo(0);
			if (this.layer.smilMode)
				this.layer.resetSmilMode();
			break;
		case 5:
			this.layer.hideVideoControllerIfPlaying();
			break;
		case 6:
			this.layer.audioSeekBar.setProgress(message.arg1);
			break;
		case 7:
			this.layer.scheduleHideMessage(0);
			break;
		}
	}
}
