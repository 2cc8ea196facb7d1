/*
 * Polls the SMIL audio player every 20 ms while the book's smilPlaying is true. When the position
 * enters a fragment's clip range, it posts message 4 with that fragment's index and moves to the
 * next one. It stops when the player is no longer playing or a finish rule matches. At the end it
 * posts message 5 with the result code and fragment index, then message 4 with -1 to clear the
 * highlight. Other threads read the book's smilPlaying, smilFragments and smilPlayer while this
 * runs.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.model.MediaFragment;

class MediaPlaybackThread extends Thread {
	final FixedLayoutBook book;
	private int resultCode;
	private long position;
	private int index;
	private boolean finished;
	private String chapterTitle;
	private String nextChapterTitle;
	private int lastIndex;

	public MediaPlaybackThread(FixedLayoutBook book, int startIndex) {
		super();
		this.resultCode = 0;
		this.position = 0L;
		this.index = 0;
		this.finished = false;
		this.chapterTitle = "";
		this.nextChapterTitle = "";
		this.lastIndex = -1;
		this.book = book;
		this.index = startIndex;
		// startIndex must be a valid fragment index. chapterTitle keeps the start fragment's media
		// source, and nextChapterTitle starts out equal to it.
		this.chapterTitle = ((MediaFragment) book.smilFragments.get(startIndex)).mediaSrc;
		this.nextChapterTitle = ((MediaFragment) book.smilFragments
				.get(this.index)).mediaSrc;
	}

	public void run() {
		try {
			while (this.book.smilPlaying) {
				this.position = (this.book.smilPlayer
						.getCurrentPosition());
				// Finishes once every fragment has been highlighted and the position has passed
				// the last clipEnd. For example, with 3 fragments, index 3 and position at least
				// fragment 2's clipEnd.
				if (this.book.smilFragments.size() > 0 && this.index > 0
						&& this.index - 1 >= this.book.smilFragments.size() - 1
						&& this.position >= ((MediaFragment) this.book.smilFragments
								.get(this.book.smilFragments.size() - 1)).clipEnd)
					this.finished = true;
				// Finishes when the next fragment uses a different media source and the current
				// fragment's clip has ended.
				if (this.book.smilFragments.size() > 0
						&& this.book.smilPlayer.isPlaying()
						&& !this.chapterTitle.equals(this.nextChapterTitle)
						&& this.index - 1 < this.book.smilFragments.size()
						&& this.position >= ((MediaFragment) this.book.smilFragments
						.get((this.index - 1))).clipEnd) {
					this.finished = true;
				}
				if (!this.book.smilPlayer.isPlaying() || this.finished) {
					// Code 3 means every fragment was reached; for example, index 3 with 3
					// fragments gives 3 > 2. Code 2 means playback stopped earlier.
					if (this.index > this.book.smilFragments.size() - 1) {
						this.resultCode = 3;
						break;
					}
					this.resultCode = 2;
					break;
				}
				// The index advances only while the position is inside that fragment's range, so a
				// gap between clips is waited out at 20 ms polls.
				if (this.index < this.book.smilFragments.size()
						&& this.position >= ((MediaFragment) this.book.smilFragments
						.get(this.index)).clipBegin
						&& this.position < ((MediaFragment) this.book.smilFragments
						.get(this.index)).clipEnd) {
					Message msg = this.book.mHandler.obtainMessage(4);
					msg.arg1 = this.index;
					this.book.mHandler.sendMessage(msg);
					this.index++;
					if (this.index < this.book.smilFragments.size())
						this.nextChapterTitle = ((MediaFragment) this.book.smilFragments
								.get(this.index)).mediaSrc;
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			// Any exception while polling ends the loop with result code 1.
			this.resultCode = 1;
		}
		// smilRestarting suppresses both messages, so the caller that stopped playback handles the
		// state itself.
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
