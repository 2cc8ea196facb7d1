// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): the fixed-layout readers' curl view.
package com.calrovio.epub.reader.curl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fixed-layout readers' curl view (layout id curlView). Page index i holds spine pages
 * 2i-1 and 2i (index 0 and the last one are the blank covers), so in SHOW_TWO_PAGES mode the
 * view shows the open spread. Turns come from the readers (setCurrentIndex); this plain view
 * runs no animation of its own.
 */
public class FixedLayout_CurlView extends CurlViewBase {

	/** The reader that shows this view. */
	public Object owner;
	/** Set by the reader while it turns a page; this view runs no turn of its own. */
	public boolean turning;
	/** Set by the reader while it animates a page; this view runs no animation of its own. */
	public boolean animating;

	public FixedLayout_CurlView(Context context) {
		super(context);
	}

	public FixedLayout_CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedLayout_CurlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Moves to index without asking for the pages: they are asked for at the next redraw. */
	public void setCurrentIndex_NoRedraw(int index) {
		currentIndex = index;
	}

	/** Asks the provider for the pages at the current index again and draws them. */
	public void redraw() {
		requestPages();
	}

	/** The page images were loaded again: asks the provider for the current pages. */
	public void reloadPages() {
		requestPages();
	}

	/** The thumbnails changed: asks the provider for the current pages. */
	public void refresh() {
		requestPages();
	}
}
