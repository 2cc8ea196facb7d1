/*
 * Polls the layer's video player on its own thread about every 320 ms while layer.videoRunning
 * stays true. Each pass posts message 3 with the position in arg1 to the layer's handler. Once
 * playback stops it posts message 4, which stops the video, and leaves.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class VideoProgressPoller extends Thread {
	private int position = 0;
	private int status = 0;
	final ReflowMediaLayer layer;

	public VideoProgressPoller(ReflowMediaLayer layer) {
		super();
		this.layer = layer;
	}

	@Override
	public void run() {
		try {
			while (this.layer.videoRunning) {
				this.position = this.layer.videoPlayer
						.getCurrentPosition();
				if (!this.layer.videoPlayer.isPlaying()) {
					this.status = 1;
					Message msg0 = this.layer.handler
							.obtainMessage(4);
					this.layer.handler.sendMessage(msg0);
					break;
				}
				Message msg1 = this.layer.handler.obtainMessage(3);
				msg1.arg1 = this.position;
				this.layer.handler.sendMessage(msg1);
				try {
					sleep(320L);
				} catch (InterruptedException e) {
				}
			}
			this.status = 2;
		} catch (Exception e) {
		}
		// status is still 0 only when an exception escaped the loop before status was set to 2, so
		// message 4 is sent on that path too.
		if (this.status == 0) {
			Message msg2 = this.layer.handler.obtainMessage(4);
			this.layer.handler.sendMessage(msg2);
		}
	}
}
