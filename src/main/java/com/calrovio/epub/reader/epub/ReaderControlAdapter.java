package com.calrovio.epub.reader.epub;

/**
 * Forwards every ReaderControl call to the activity passed to setTarget. Each call dereferences
 * it, so setTarget must run before any control call.
 */
class ReaderControlAdapter implements ReaderControl {
	private BaseReaderActivity setTarget = null;
	
	public void setTarget(BaseReaderActivity target) {
		this.setTarget = target;
	}
	
	@Override
	public void setLocked(boolean locked) {
		setTarget.setLocked(locked);
	}
	
	@Override
	public void setPage(int page) {
		setTarget.setPage(page);
	}
	
	@Override
	public void scrollDown() {
		setTarget.scrollDown();
	}
	
	@Override
	public void scrollUp() {
		setTarget.scrollUp();
	}
	
	@Override
	public void scrollLeft() {
		setTarget.scrollLeft();
	}
	
	@Override
	public void scrollRight() {
		setTarget.scrollRight();
	}
	
	@Override
	public void zoomIn() {
		setTarget.zoomIn();
	}
	
	@Override
	public void zoomOut() {
		setTarget.zoomOut();
	}
	
	@Override
	public boolean isReady() {
		return setTarget.isReady();
	}
}
