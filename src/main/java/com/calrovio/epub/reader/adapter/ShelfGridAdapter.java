package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.PageItem;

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.epub_fixed_toc_shelf_row, null);
		}
		PageItem item = (PageItem) items.get(position);
		ImageView[] pages = new ImageView[] {
				(ImageView) convertView.findViewById(R.id.shelf_page_1),
				(ImageView) convertView.findViewById(R.id.shelf_page_2),
				(ImageView) convertView.findViewById(R.id.shelf_page_3),
				(ImageView) convertView.findViewById(R.id.shelf_page_4) };
		// Every page but the first is set off by the same gap.
		for (int i = 1; i < pages.length; i++)
			setGap(pages[i], spreadGap);
		bindRow(item, position, pages);
		return convertView;
	}
}
