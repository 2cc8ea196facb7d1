/*
 * Background thread that checks the popup web view's size every 200 ms until it no longer equals
 * the size given at construction. It then posts 1000 to the popup handler in open mode or 1002 in
 * close mode; in any other mode it just exits. Start it after triggering a resize, so the
 * follow-up action runs once the layout has changed.
 */
package com.calrovio.epub.reader.epub;

class PopupSizeWaiter extends Thread {

	final EPubViewerPopup popup;
	private final int MODE_NONE = 0;
	private final int MODE_OPEN = 1;
	private final int MODE_CLOSE = 2;

	private int mode = MODE_NONE;
	/**
	 * The -1 values are only initial; the constructor always overwrites both.
	 */
	private int expectedWidth = -1;
	private int expectedHeight = -1;

	public PopupSizeWaiter(EPubViewerPopup popup, int mode, int expectedWidth,
			int expectedHeight) {
		this.popup = popup;
		this.mode = mode;
		this.expectedWidth = expectedWidth;
		this.expectedHeight = expectedHeight;
	}

	public void run() {
		try {
			while (true) {
				// wait while the web view still has the given size
				if (this.expectedWidth == this.popup.webView.getWidth()
						&& this.expectedHeight == this.popup.webView.getHeight()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				} else {
					if (this.mode == MODE_OPEN) {
						// Posting through the popup's Handler runs the follow-up on the handler's
						// thread, not on this worker.
						this.popup.handler.sendEmptyMessage(1000);
						break;
					} else if (this.mode == MODE_CLOSE) {
						this.popup.handler.sendEmptyMessage(1002);
						break;
					} else {
						break;
					}
				}
			}
		} catch (Exception ex) {
		}
	}

}
