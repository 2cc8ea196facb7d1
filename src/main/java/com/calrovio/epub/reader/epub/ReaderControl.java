/*
 * Lets the media overlay menu drive playback through any implementing reader; setVolume and
 * setSkipEnabled carry the values of the volume bar and the skip check box.
 */
package com.calrovio.epub.reader.epub;

/**
 * What the media overlay menu asks of the reader: previous, play/pause, stop, next, escape, the
 * skip check box, the volume bar, whether clicks are taken, and the menu's dismissal.
 */
interface ReaderControl {
	void setSkipEnabled(boolean skip);

	void setVolume(int volume);

	void playPrevious();

	void togglePlay();

	void stopPlayback();

	void playNext();

	void escapeMediaOverlay();

	void onMenuDismissed();

	boolean isControlEnabled();
}
