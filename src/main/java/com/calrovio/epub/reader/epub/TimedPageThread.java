/*
 * Steps through SMIL fragments without reading a player, using fixed positions of 100 ms and then
 * 1000 ms. It posts the same messages as the audio playback thread: 4 to highlight a fragment,
 * then 5 with the result and 4 with -1 at the end. The loop runs at most twice. The first pass may
 * highlight one fragment and waits 500 ms, and the second pass ends with a result code.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.model.MediaFragment;

class TimedPageThread extends Thread {
	final FixedLayoutBook book;
	private int resultCode;
	private long position;
	private int index;
	private boolean finished;
	private boolean firstTick;
	private long tickIntervalMs;

	public TimedPageThread(FixedLayoutBook book, int startIndex) {
		super();
		this.resultCode = 0;
		this.position = 0L;
		this.index = 0;
		this.finished = false;
		this.firstTick = true;
		this.tickIntervalMs = 500L;
		this.book = book;
		this.index = startIndex;
	}

	public void run() {
		try {
			this.position = 0L;
			while (this.book.smilPlaying) {
				// The finish check only matters on the second pass, when the position is 1000 and
				// the last fragment has already been highlighted.
				if (this.book.smilFragments.size() > 0 && this.index > 0
						&& this.index - 1 >= this.book.smilFragments.size() - 1
						&& this.position >= ((MediaFragment) this.book.smilFragments
								.get(this.book.smilFragments.size() - 1)).clipEnd)
					this.finished = true;
				if (this.firstTick && !this.finished) {
					// The first fragment is highlighted only if 100 ms falls inside its clip. For
					// example, clip 0 to 2000 at index 0 posts 4 with arg1 0 and moves index to 1.
					this.position = 100L;
					if (this.index < this.book.smilFragments.size()
							&& this.position >= ((MediaFragment) this.book.smilFragments
									.get(this.index)).clipBegin
							&& this.position < ((MediaFragment) this.book.smilFragments
									.get(this.index)).clipEnd) {
						Message msg = this.book.mHandler.obtainMessage(4);
						msg.arg1 = this.index;
						this.book.mHandler.sendMessage(msg);
						this.index++;
					}
					try {
						Thread.sleep(this.tickIntervalMs);
					} catch (InterruptedException e) {
					}
					this.firstTick = false;
					this.position = 1000L;
				} else {
					// For example, one fragment with index 1 gives code 3; if the first fragment's
					// clip did not contain 100 ms, index stays 0 and the code is 2.
					if (this.index > this.book.smilFragments.size() - 1) {
						this.resultCode = 3;
						break;
					}
					this.resultCode = 2;
					break;
				}
			}
		} catch (Exception e) {
			// Any exception ends stepping with result code 1.
			this.resultCode = 1;
		}
		// When smilRestarting is set, both end messages are suppressed, so the code that stopped
		// playback handles the state itself.
		if (!this.book.smilRestarting) {
			Message msg = this.book.mHandler.obtainMessage(5);
			msg.arg1 = this.resultCode;
			msg.arg2 = this.index;
			this.book.mHandler.sendMessage(msg);
			Message msg2 = this.book.mHandler.obtainMessage(4);
			msg2.arg1 = -1;
			this.book.mHandler.sendMessage(msg2);
		}
	}
}
