package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.epub.data.TtsText;

/**
 * TTS callback interface
 *
 */
public interface TtsCallback {
	/**
	 * Called when playback is stopped
	 */
	public void onPlaybackHalted();
	
	/**
	 * Called when speaking starts from the stopped state
	 */
	public void onStopRequested();
	
	/**
	 * Called when the segment starts being spoken
	 * 
	 * @param segment The segment being spoken
	 */
	public void onSegmentStart(TtsText segment);
	
	/**
	 * Called when the segment has been spoken
	 * 
	 * @param segment The segment that was spoken
	 */
	public void onSegmentEnd(TtsText segment);
	
	/**
	 * Called when the last segment on the page has been
	 * spoken, or when the page has no segment to speak
	 * 
	 * @param page The page
	 */
	public void onPageEnd(int page);
	
	/**
	 * Called when speaking of the first segment on
	 * the page has been started
	 * 
	 * @param page The page
	 */
	public void onPageStart(int page);
	
	/**
	 * Called when the playback state changes
	 * or settings are modified
	 * 
	 * @param settings Text-to-speech settings
	 * 
	 * @see TtsSettings
	 */
	public void onSettingsChanged(TtsSettings settings);
	
	/**
	 * Called from {@link TtsManager}
	 * 
	 * @return Text-to-speech settings
	 */
	public TtsSettings getSettings();
}
