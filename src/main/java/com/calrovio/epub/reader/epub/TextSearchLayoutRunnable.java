package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Runnable to position, size layout after pre-draw.
 * <p>
 * pre-draw 후에 레이아웃 배치, 크기조절을 처리하는 런어블
 * 
 * 
 */
class TextSearchLayoutRunnable implements Runnable {

	final TextSearchList search;

	TextSearchLayoutRunnable(TextSearchList searchList) {
		this.search = searchList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		LinearLayout.LayoutParams params;
		params = (LinearLayout.LayoutParams) search.heightAdjustLayout.getLayoutParams();
		params.height = search.adjustHeight;
		search.heightAdjustLayout.setLayoutParams(params);
		search.contentsLayout.setVisibility(View.VISIBLE);

		// The first search starts only after the height is set and the contents are visible.
		search.startInitialSearch();
	}
}
