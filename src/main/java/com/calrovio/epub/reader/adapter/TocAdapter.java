/*
 * Binds TocEntry items to fixed-layout contents rows, setting the title, left indent, page number
 * and selected state on every bind so recycled rows show the new entry.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.TocEntry;

import java.util.ArrayList;

/**
 * Contents list of a fixed-layout book (FixedTocList): one row per TocEntry with its title,
 * indented by depth, and its page number (spine index + 1). The entry holding the current page is
 * shown selected.
 */
public class TocAdapter extends RowListAdapter {

	private int indentWidth;

	public TocAdapter(Context context, ArrayList items) {
		super(context, items);
		// One level of depth indents the title by 16 dp.
		indentWidth = (int) (16 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflateRow(convertView, R.layout.epub_fixed_toc_list_row);
		TextView titleView = (TextView) convertView.findViewById(R.id.toc_row_title);
		TextView pageView = (TextView) convertView.findViewById(R.id.toc_row_page);
		TocEntry entry = (TocEntry) items.get(position);
		titleView.setText(entry.text);
		// Depth 1 is the top level and gets no indent, depth 3 gets 2 * indentWidth (64 px at
		// density 2), and depth 0 or less is treated as the top level. The other paddings are kept
		// from the layout.
		int depth = entry.depth > 0 ? entry.depth - 1 : 0;
		titleView.setPadding(depth * indentWidth, titleView.getPaddingTop(),
				titleView.getPaddingRight(), titleView.getPaddingBottom());
		pageView.setText(String.valueOf(entry.spineIndex + 1));
		convertView.setSelected(entry.currentYn);
		return convertView;
	}
}
