/*
 * Polls the controller about every 20 ms to follow the overlay. It loads or seeks the clip for
 * each new item and advances when the play position passes clipEnd or the completion flag is set.
 * It ends when running is cleared, the list runs out, or the item moves to a different text
 * position. While paused it sleeps 100 ms per pass and pauses or restarts the MediaPlayer only
 * when the pause state changes.
 */
package com.calrovio.epub.reader.media;

import com.calrovio.epub.reader.model.MediaFragment;

class PlaybackThread extends Thread {

	/**
	 * Makes pause() and start() run once per change of the pause state, not on every pass.
	 */
	private boolean wasPaused = false;
	/**
	 * Copy of the last handled item, used to detect a change of position, source or SMIL index.
	 */
	private MediaFragment lastItem = new MediaFragment();
	private long lastPosition = 0;
	final MediaOverlayPlayer controller;
	
	public PlaybackThread(MediaOverlayPlayer controller, int index) {
		this.controller = controller;
		// A pending stepping-back-before-the-first-item request overrides the given index, and the
		// flag is consumed here.
		if (this.controller.playFromEnd) {
			this.controller.playFromEnd = false;
			this.controller.currentIndex = this.controller.items.size() - 1;
		} else {
			this.controller.currentIndex = index;
		}
		
		// Only the position fields are copied, so the first pass does not end the thread on the
		// position check.
		lastItem.spineIndex = ((MediaFragment) this.controller.items.get(this.controller.currentIndex)).spineIndex;
		lastItem.startPosition = ((MediaFragment) this.controller.items.get(this.controller.currentIndex)).startPosition;
		lastItem.spineListIndex = ((MediaFragment) this.controller.items.get(this.controller.currentIndex)).spineListIndex;
	}
		
	@Override
	public void run() {
		// Any exception, such as from a null player, ends the thread without a report.
		try {
			loop: while (controller.running) {
				if (this.controller.paused) {
					if (!wasPaused) {
						wasPaused = true;
						this.controller.player.pause();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					continue;
				} else {
					if (wasPaused) {
						wasPaused = false;
						this.controller.player.start();
					}
				}
				// Covers currentIndex being moved past the end by another thread.
				if (this.controller.currentIndex >= this.controller.items.size()) {
					break;
				}
				MediaFragment item = ((MediaFragment) this.controller.items.get(this.controller.currentIndex));
				boolean changed = false;
				// A change of position ends this thread unless it is the position registered with
				// setStartPosition. The view is told to continue forward (status 0) or to
				// highlight the earlier position.
				if (lastItem.spineIndex != item.spineIndex || lastItem.startPosition != item.startPosition || lastItem.spineListIndex != item.spineListIndex) {					
					if (item.spineIndex != this.controller.startChapter || item.startPosition != this.controller.startOffset) {
						boolean moveToNext = false;
						boolean moveToPrevious = false;
						// Forward means a later spine index, or the same spine with a larger start
						// position.
						if (lastItem.spineIndex < item.spineIndex || (lastItem.spineIndex == item.spineIndex && lastItem.startPosition < item.startPosition)) {
							moveToNext = true;
						} else {
							moveToPrevious = true;
						}
						if (moveToNext) {
							this.controller.notifyStatus(0);
						} else if (moveToPrevious) {
							this.controller.sendHighlightMessage(lastItem.spineIndex, lastItem.startPosition, item.fragmentId);
						}
						break loop;
					} else {
						changed = true;
					}
				}
				// A new source loads a new player starting at clipBegin; a new SMIL index in the
				// same source seeks only if needed.
				if (!lastItem.mediaSrc.equals(item.mediaSrc)) {
					// The marker "CALROVIO EMBEDDED MEDIA:" plus the item id means the page plays
					// the media itself, so the audio loop is paused.
					String defaultLink = String.valueOf("CALROVIO EMBEDDED MEDIA:") + item.smilIndex;
					if (item.mediaSrc.equals(defaultLink) == true) {
						this.controller.paused = true;
						this.controller.embeddedMedia = true;
						this.controller.embeddedText = item.fragmentId;
						this.controller.sendTextAction(item.fragmentId, 0);
					} else {
						this.controller.loadItem(this.controller.currentIndex);						
						this.controller.player.seekTo((int) item.clipBegin);
						this.controller.player.start();
					}
					changed = true;
				} else if (lastItem.smilIndex != item.smilIndex) {
					// Contiguous clips keep playing without a seek: previous clipEnd 4200 and next
					// clipBegin 4200 skip it unless navigation set seekRequested.
					if (this.controller.seekRequested == true
							|| lastItem.clipEnd != item.clipBegin) {
						this.controller.seekRequested = false;
						this.controller.player.seekTo((int) item.clipBegin);
					}
					changed = true;
				}
				if (changed) {
					lastItem.spineIndex = item.spineIndex;
					lastItem.startPosition = item.startPosition;
					lastItem.spineListIndex = item.spineListIndex;
					lastItem.mediaSrc = item.mediaSrc;
					lastItem.smilIndex = item.smilIndex;
					lastItem.clipEnd = item.clipEnd;
					this.controller.sendText(item.fragmentId);
					// Skips the position check so the next pass enters the paused branch and
					// pauses the player.
					if (this.controller.embeddedMedia == true) {
						continue;
					}
				}
				lastPosition = this.controller.player.getCurrentPosition();
				boolean moveToNextPar = false;
				// Moving forward ends an item once the position reaches clipEnd; for example,
				// clipEnd 5000 with position 5013 advances. Moving backward, a position before
				// clipBegin advances.
				if (this.controller.currentIndex > this.controller.lastIndex && item.clipEnd <= lastPosition) {
					moveToNextPar = true;
				} else if (this.controller.currentIndex < this.controller.lastIndex && lastPosition < item.clipBegin) {
					moveToNextPar = true;
				}
				if (moveToNextPar || (this.controller.completed == true)){
					if (this.controller.completed) {
						this.controller.completed = false;
					}
					this.controller.lastIndex = this.controller.currentIndex;
					if (!this.controller.moveToNext()) {
						break loop;
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
		}
	}
}
