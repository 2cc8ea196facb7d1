// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): the source of the pages.
package com.calrovio.epub.reader.curl;

/**
 * What the curl view asks for its pages: how many there are, and the bitmaps of one of them.
 */
public interface PageProvider {

	int getPageCount();

	/** Fills page with the bitmaps of the page at index, for a page area of width x height. */
	void updatePage(CurlPage page, int width, int height, int index);
}
