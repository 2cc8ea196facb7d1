package com.calrovio.epub.reader.epub;

class OnePageReloadRunnable implements Runnable {
	final FixedLayoutBookOnePage page;

	OnePageReloadRunnable(FixedLayoutBookOnePage page) {
		this.page = page;
	}

	/**
	 * Only the left web view shows a page. rightPage is -1 at the last spine item and spineIndex +
	 * 1 otherwise.
	 */
	public void run() {
		this.page.leftWebView.clearContent();
		this.page.leftWebView.resetPageView();
		int spineSize = this.page.leftWebView.getSpineSize();
		int spineIndex = this.page.readerInfo.spineIndex;
		if (spineIndex + 1 >= spineSize) {
			this.page.leftPage = spineIndex;
			this.page.rightPage = -1;
			this.page.leftWebView.showPage(this.page.leftPage);
		} else {
			this.page.leftPage = spineIndex;
			this.page.rightPage = spineIndex + 1;
			this.page.leftWebView.showPage(this.page.leftPage);
		}
		this.page.updateNavigation(false);
		this.page.updatePageNumber();
		// Pages are counted for the current item alone, with -1 as the second index.
		this.page.spreadCount = this.page.pageCalculator
				.countPages(this.page.readerInfo,
						this.page.readerInfo.spineIndex, -1);
		if (this.page.spreadCount > 0)
			this.page.showBookMarkButton();
		this.page.updateSpineIndex();
		// Curl index: spineIndex 0 gives 1, 1 or 2 gives 2, and 3 gives 3.
		this.page.curlView.setCurrentIndex((this.page.readerInfo.spineIndex + 1) / 2 + 1);
	}
}
