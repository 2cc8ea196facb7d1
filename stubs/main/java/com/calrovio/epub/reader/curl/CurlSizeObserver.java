// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): the fixed readers' size observer.
package com.calrovio.epub.reader.curl;

/**
 * The fixed-layout readers' size observer: on every size change the view goes back to two pages
 * side by side with no margins.
 */
public class CurlSizeObserver implements SizeChangeListener {

	public FixedLayout_CurlView curlView;

	@Override
	public void onSizeChanged(int width, int height) {
		curlView.setViewMode(CurlViewBase.SHOW_TWO_PAGES);
		curlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
	}
}
