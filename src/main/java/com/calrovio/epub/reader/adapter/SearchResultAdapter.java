/*
 * Shows search hits as rows of the memo list layout. getView fills in the chapter text, a copy of
 * the surrounding text with a background span over the hit, and the page number, then marks the
 * selected row. Every field is set on each bind because rows are recycled.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Lists text search hits (SearchResult): chapter, the text around the hit with the hit marked, and
 * the page. The list passed in is kept, so changes show after notifyDataSetChanged().
 */
public class SearchResultAdapter extends RowListAdapter {

	private Context context;

	public SearchResultAdapter(Context context, ArrayList items) {
		super(context, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResult result = (SearchResult) getItem(position);

		// The memo list's row: the hit's text takes the selected text's place; checkbox, date and
		// memo stay hidden.
		convertView = inflateRow(convertView, R.layout.item_cell_memo_list,
				R.id.memo_sel_chk, R.id.memo_date, R.id.memo_text);
		TextView tocText = (TextView) convertView.findViewById(R.id.toc_text);
		TextView searchedText = (TextView) convertView.findViewById(R.id.selection_text);
		TextView page = (TextView) convertView.findViewById(R.id.page);

		tocText.setText(result.tocText);

		// The hit starts at spanStart inside the surrounding text and is as long as the search text.
		Spannable span = new SpannableString(result.fullTextInRange);
		int start = result.spanStart;
		int end = start + result.searchText.length();
		// The span is set only when the range lies inside the text and is not empty. With
		// spanStart 5 and the search text "cat" it covers 5 to 8; a spanStart of -1 or an empty
		// search text leaves the text unmarked.
		if (start >= 0 && end <= span.length() && start < end) {
			span.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.highlight_color_search_result)),
					start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		searchedText.setText(span);

		// The shown page adds distancePage to page, so page 10 with distancePage 2 reads "p"
		// followed by formatNumber of 12.
		page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(result.page + result.distancePage), 0));

		// The row last opened is marked.
		if (result.selected) {
			convertView.setBackgroundResource(R.color.text_selection_color);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}
}
