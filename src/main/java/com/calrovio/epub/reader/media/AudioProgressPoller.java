/*
 * Polls the layer's audio player on its own thread about every 320 ms while layer.audioRunning
 * stays true. Each pass posts message 6 with the position in arg1 to the layer's handler. It posts
 * message 7 and leaves once playback has stopped.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class AudioProgressPoller extends Thread {
	private int position = 0;
	private int status = 0;
	final ReflowMediaLayer layer;

	public AudioProgressPoller(ReflowMediaLayer layer) {
		super();
		this.layer = layer;
	}

	@Override
	public void run() {
		try {
			while (this.layer.audioRunning) {
				this.position = this.layer.audioPlayer
						.getCurrentPosition();
				if (!this.layer.audioPlayer.isPlaying()) {
					this.status = 1;
					Message msg0 = this.layer.handler
							.obtainMessage(7);
					this.layer.handler.sendMessage(msg0);
					break;
				}
				Message msg1 = this.layer.handler.obtainMessage(6);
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
		// status is still 0 only when an exception escaped before status was set to 2, so message
		// 7 is still sent on that path.
		if (this.status == 0) {
			Message msg2 = this.layer.handler.obtainMessage(7);
			this.layer.handler.sendMessage(msg2);
		}
	}
}
