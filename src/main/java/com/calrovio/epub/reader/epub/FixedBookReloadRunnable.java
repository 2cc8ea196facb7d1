/*
 * Reloads the two-page spread for the book's current spineIndex. It first clears and hides both
 * web views. It then sets leftSmilIndex and rightSmilIndex and opens the matching spine items.
 * After that it refreshes the bookmark, page-number and thumbnail state and moves the curl view to
 * the matching sheet.
 */
package com.calrovio.epub.reader.epub;

class FixedBookReloadRunnable implements Runnable {
	final FixedLayoutBook book;

	FixedBookReloadRunnable(FixedLayoutBook book) {
		this.book = book;
	}

	public void run() {
		this.book.webViewLeft.clearContent();
		this.book.webViewRight.clearContent();
		this.book.webViewLeft.hideWebView();
		this.book.webViewRight.hideWebView();
		int pageCount = this.book.webViewLeft.getSpineSize();
		int spineIndex = this.book.bookInfo.spineIndex;
		// The cover shows alone on the right. The left index -1 marks that no page is shown there.
		if (spineIndex == 0) {
			this.book.leftSmilIndex = -1;
			this.book.rightSmilIndex = 0;
			this.book.webViewLeft.clearContent();
			this.book.webViewRight.openSpineItem(this.book.rightSmilIndex);
		} else if (spineIndex + 1 >= pageCount) {
			this.book.leftSmilIndex = spineIndex;
			this.book.rightSmilIndex = -1;
			this.book.webViewLeft.openSpineItem(this.book.leftSmilIndex);
			this.book.webViewRight.clearContent();
		} else {
			this.book.leftSmilIndex = spineIndex;
			this.book.rightSmilIndex = spineIndex + 1;
			this.book.webViewLeft.openSpineItem(this.book.leftSmilIndex);
			this.book.webViewRight.openSpineItem(this.book.rightSmilIndex);
		}
		this.book.setBookMarkVisible(false);
		this.book.updatePageNumberText();
		// A positive result from the bookmark lookup on the odd and even page pair shows the
		// bookmark menu.
		int pageSpan = this.book.bookStore.findPageIndex(this.book.bookInfo,
				this.book.toOddPageIndex(this.book.bookInfo.spineIndex),
				this.book.toEvenPageIndex(this.book.bookInfo.spineIndex));
		if (pageSpan > 0)
			this.book.showBookMarkMenu();
		this.book.updateThumbnailPage();
		// Converts spineIndex to a sheet index: 0 gives 1, 3 gives 3 and 4 gives 3.
		this.book.curlView.setCurrentIndex((this.book.bookInfo.spineIndex + 1) / 2 + 1);
	}
}
