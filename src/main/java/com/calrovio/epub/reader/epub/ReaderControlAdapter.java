/*
 * Implements ReaderControl by forwarding each call to one callback on the BaseReaderActivity given
 * to setTarget. Each method reaches the activity callback written in its body, not one with a
 * matching name.
 */
package com.calrovio.epub.reader.epub;

class ReaderControlAdapter implements ReaderControl {
	/**
	 * This starts as null, so setTarget must run before any ReaderControl method, or the call
	 * throws NullPointerException.
	 */
	private BaseReaderActivity setTarget = null;
	
	public void setTarget(BaseReaderActivity target) {
		this.setTarget = target;
	}
	
	@Override
	public void setSkipEnabled(boolean locked) {
		setTarget.onOverlayChanged(locked);
	}
	
	@Override
	public void setVolume(int page) {
		setTarget.onPageIndexSet(page);
	}
	
	@Override
	public void playPrevious() {
		setTarget.onSearchMenuReady();
	}
	
	@Override
	public void togglePlay() {
		setTarget.onRefresh();
	}
	
	@Override
	public void stopPlayback() {
		setTarget.onBeforeRelayout();
	}
	
	@Override
	public void playNext() {
		setTarget.onOrientationChanged();
	}
	
	@Override
	public void escapeMediaOverlay() {
		setTarget.onTouchReleased();
	}
	
	@Override
	public void onMenuDismissed() {
		setTarget.onMemoMenuReady();
	}
	
	@Override
	public boolean isControlEnabled() {
		return setTarget.canTurnPage();
	}
}
