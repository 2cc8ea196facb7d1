/*
 * Builds each bookmark row on demand: the base class reuses or inflates the memo row layout, this
 * method fills its four texts, and bindCheck wires the checkbox.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Lists bookmarks (BookmarkItem) with chapter, date, text and page, in the memo list's row (its memo
 * line hidden). Checkbox changes go to the host context, which must implement ItemChangeListener.
 */
public class BookMarkListAdapter extends CheckRowListAdapter {

	public BookMarkListAdapter(Context context, ArrayList items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkItem entry = (BookmarkItem) getItem(position);

		convertView = inflateRow(convertView, R.layout.item_cell_memo_list, R.id.memo_text);
		TextView title = (TextView) convertView.findViewById(R.id.toc_text);
		TextView date = (TextView) convertView.findViewById(R.id.memo_date);
		TextView text = (TextView) convertView.findViewById(R.id.selection_text);
		TextView page = (TextView) convertView.findViewById(R.id.page);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);

		title.setText(entry.tocText);
		// The stored date is shown in ReaderUtil's display format rather than raw.
		date.setText(ReaderUtil.formatTimestampDisplay(entry.bookmarkDate));
		text.setText(entry.bookmarkText);
		// Only "Y" has a page number in the current layout.
		if (entry.completeYn.equals("Y")) {
			// The shown page is page plus distancePage, e.g. 40 and 2 give "p" followed by
			// formatNumber(42, 0).
			page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.distancePage), 0));
		} else {
			page.setText(" ");
		}

		// Check state and select mode come from the item itself, so they follow the bookmark when
		// its row view is recycled.
		bindCheck(check, position, entry.checkState, entry.selectMode);

		return convertView;
	}
}
