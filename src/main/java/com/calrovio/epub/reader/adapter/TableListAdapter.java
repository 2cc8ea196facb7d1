/*
 * Binds table entries to rows of the memo list layout: chapter text, caption and page number, with
 * bindCheck showing the checkbox only while the entry's selectMode is not 0. The checkbox is kept
 * out of the hidden ids so that selection mode can show it.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Lists the book's tables (ImageTableEntry) with chapter, caption and page. Checkbox changes go to
 * the host context, which must implement ItemChangeListener.
 */
public class TableListAdapter extends CheckRowListAdapter {

	public TableListAdapter(Context context, ArrayList items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageTableEntry entry = (ImageTableEntry) getItem(position);

		// The memo list's row: the caption takes the selected text's place; date and memo stay hidden.
		convertView = inflateRow(convertView, R.layout.item_cell_memo_list, R.id.memo_date, R.id.memo_text);
		TextView title = (TextView) convertView.findViewById(R.id.toc_text);
		TextView caption = (TextView) convertView.findViewById(R.id.selection_text);
		TextView page = (TextView) convertView.findViewById(R.id.page);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);

		title.setText(entry.tocText);
		caption.setText(entry.caption);
		// The page shown is page plus pageOffset: page 7 with offset 3 reads "p" followed by
		// formatNumber of 10.
		page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.pageOffset), 0));

		bindCheck(check, position, entry.checkState, entry.selectMode);

		return convertView;
	}
}
