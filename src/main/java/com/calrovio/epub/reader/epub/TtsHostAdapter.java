/*
 * Passes TtsManager callbacks on to BaseTtsActivity. Segment start and end add and remove TTS
 * callbacks, a stop request and a halt lock and unlock orientation, and page start and end call
 * the rate and pitch setters. Settings are created and replaced through the activity's abstract
 * hooks.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.data.TtsText;

class TtsHostAdapter implements TtsCallback {

	final BaseTtsActivity owner;
	/**
	 * BaseTtsActivity passes itself as both owner and activity; only activity is used below.
	 */
	final BaseTtsActivity activity;

	TtsHostAdapter(BaseTtsActivity owner, BaseTtsActivity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void onSegmentStart(TtsText segment) {
		activity.addTtsCallback(segment);
	}

	@Override
	public void onSegmentEnd(TtsText segment) {
		activity.removeTtsCallback(segment);
	}

	@Override
	public void onSettingsChanged(TtsSettings newDelegate) {
		activity.setTtsHelper(newDelegate);
	}

	@Override
	public void onStopRequested() {
		activity.lockOrientation();
	}

	@Override
	public void onPlaybackHalted() {
		activity.unlockOrientation();
	}

	@Override
	public void onPageStart(int pageIndex) {
		// The page index is passed to setSpeechRate as its argument, unchanged.
		activity.setSpeechRate(pageIndex);
	}

	@Override
	public void onPageEnd(int pageIndex) {
		activity.setSpeechPitch(pageIndex);
	}

	@Override
	public TtsSettings getSettings() {
		return activity.createTtsHelper();
	}
}
