package com.calrovio.epub.reader.epub;

class FixedBookReloadRunnable implements Runnable {
	final FixedLayoutBook book;

	FixedBookReloadRunnable(FixedLayoutBook book) {
		this.book = book;
	}

	/**
	 * Shows a spread. The first spine item sits alone on the right, and the last sits alone on the
	 * left.
	 */
	public void run() {
		this.book.webViewLeft.clearContent();
		this.book.webViewRight.clearContent();
		this.book.webViewLeft.showLoadingPage();
		this.book.webViewRight.showLoadingPage();
		int pageCount = this.book.webViewLeft.getSpineSize();
		int spineIndex = this.book.readerInfo.spineIndex;
		// Example: spineIndex 0 shows a blank left page and page 0 on the right.
		if (spineIndex == 0) {
			this.book.leftPage = -1;
			this.book.rightPage = 0;
			this.book.webViewLeft.showBlankPage();
			this.book.webViewRight.showPage(this.book.rightPage);
		} else if (spineIndex + 1 >= pageCount) {
			this.book.leftPage = spineIndex;
			this.book.rightPage = -1;
			this.book.webViewLeft.showPage(this.book.leftPage);
			this.book.webViewRight.showBlankPage();
		} else {
			this.book.leftPage = spineIndex;
			this.book.rightPage = spineIndex + 1;
			this.book.webViewLeft.showPage(this.book.leftPage);
			this.book.webViewRight.showPage(this.book.rightPage);
		}
		this.book.updateNavigation(false);
		this.book.updatePageNumberText();
		this.book.pageSpan = this.book.pageCalculator.countPages(this.book.readerInfo,
				this.book.toOddPageIndex(this.book.readerInfo.spineIndex),
				this.book.toEvenPageIndex(this.book.readerInfo.spineIndex));
		// The bookmark menu appears only when the counted span is positive.
		if (this.book.pageSpan > 0)
			this.book.showBookMarkMenu();
		this.book.updateThumbnailPage();
		// Curl index: spineIndex 0 gives 1, spineIndex 1 or 2 gives 2, and spineIndex 3 gives 3.
		this.book.curlView.setCurrentIndex((this.book.readerInfo.spineIndex + 1) / 2 + 1);
	}
}
