/*
 * Same row binding as ShelfAdapter, but with three gaps instead of one, so the thumbnail width
 * becomes (listWidth - 3 * spreadGap) / 4, for example (1000 - 72) / 4 = 232 px.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Page shelf of the one-page fixed reader (FixedTocList, page mode 1): each row is one PageItem
 * shown as four single pages with equal gaps. Taps, bookmark frames and the thumbnail cache work
 * as in ShelfAdapter.
 */
public class ShelfGridAdapter extends ShelfAdapter {

	public ShelfGridAdapter(Context context, ArrayList items) {
		super(context, items);
		gapCount = 3;
	}

	/**
	 * Every page but the first is set off by the same gap.
	 */
	@Override
	void setGaps(ImageView[] pages) {
		for (int i = 1; i < pages.length; i++)
			setGap(pages[i], spreadGap);
	}
}
