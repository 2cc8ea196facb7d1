// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): the size-change observer.
package com.calrovio.epub.reader.curl;

/**
 * Told the curl view's new size each time it changes, before the pages are asked for again.
 */
public interface SizeChangeListener {

	void onSizeChanged(int width, int height);
}
