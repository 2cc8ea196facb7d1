/*
 * Reloads the single-page view for the current spineIndex. It opens that spine item in the left
 * web view and records the current and following indices. It then resets the bookmark button and
 * page number, and moves the curl view to the matching sheet.
 */
package com.calrovio.epub.reader.epub;

class OnePageReloadRunnable implements Runnable {
	final FixedLayoutBookOnePage page;

	OnePageReloadRunnable(FixedLayoutBookOnePage page) {
		this.page = page;
	}

	public void run() {
		this.page.leftWebView.clearContent();
		this.page.leftWebView.hideWebView();
		int spineSize = this.page.leftWebView.getSpineSize();
		int spineIndex = this.page.bookInfo.spineIndex;
		// On the last spine item lastSmilIndex becomes -1. Otherwise it is the next index; for
		// example, spineIndex 4 of 10 gives 4 and 5.
		if (spineIndex + 1 >= spineSize) {
			this.page.currentSmilIndex = spineIndex;
			this.page.lastSmilIndex = -1;
			this.page.leftWebView.openSpineItem(this.page.currentSmilIndex);
		} else {
			this.page.currentSmilIndex = spineIndex;
			this.page.lastSmilIndex = spineIndex + 1;
			this.page.leftWebView.openSpineItem(this.page.currentSmilIndex);
		}
		this.page.hideBookMarkAnimated(false);
		this.page.updatePageNumber();
		// Only the current page is checked, with -1 for the second page, and a positive count
		// shows the bookmark button.
		this.page.bookmarkCount = this.page.bookmarkStore
				.findPageIndex(this.page.bookInfo,
						this.page.bookInfo.spineIndex, -1);
		if (this.page.bookmarkCount > 0)
			this.page.showBookMarkButton();
		this.page.updateSpineIndex();
		this.page.curlView.setCurrentIndex((this.page.bookInfo.spineIndex + 1) / 2 + 1);
	}
}
