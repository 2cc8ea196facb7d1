/*
 * Binds TocEntry items to memo list rows, using only the title and page views. The screen drives
 * it through setItems, which refills the held list, and through setPaginating, which redraws rows
 * so unfinished entries show "..." while pagination runs. getSelectedPosition reads the same state
 * to find the entry being paginated. The public sectionHeaders flag adds one indent level to
 * non-header rows and takes effect on the next bind.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Lists the book's TOC entries (TocEntry) with their page in the current layout. Rows of type "88"
 * are section headers; an entry whose completed is "MathML" shows its conversion progress.
 */
public class TocListAdapter extends RowListAdapter {

	private int epubFormat;

	/** True while the reader paginates: pages not yet known show no number */
	public boolean paginating = false;
	/** True when the list holds "88" section header rows: the other rows are indented under them */
	public boolean sectionHeaders = false;

	public TocListAdapter(Context context, ArrayList items, int epubFormat) {
		super(context, items);
		this.epubFormat = epubFormat;
	}

	public void setItems(ArrayList items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setPaginating(boolean paginating) {
		this.paginating = paginating;
		notifyDataSetChanged();
	}

	/**
	 * The entry pagination is working on: the first entry without a page number, or -1 when not
	 * paginating or when every entry has its page.
	 */
	public int getSelectedPosition() {
		if (!paginating) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			TocEntry entry = (TocEntry) items.get(i);
			// Header rows are skipped, and an entry counts as done only when completed is "Y", so
			// a "MathML" entry still stops the search. For a list of a header, a done entry and an
			// unfinished one, this returns 2 while paginating.
			if (!entry.type.equals("88") && !entry.completed.equals("Y")) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocEntry entry = (TocEntry) getItem(position);

		// The memo list's row: only its title and page are used here.
		convertView = inflateRow(convertView, R.layout.item_cell_memo_list,
				R.id.memo_sel_chk, R.id.memo_date, R.id.selection_text, R.id.memo_text);
		TextView title = (TextView) convertView.findViewById(R.id.toc_text);
		TextView page = (TextView) convertView.findViewById(R.id.page);

		title.setText(entry.text);
		// Right-to-left books (format 2) align the titles to the right.
		title.setGravity(epubFormat == 2 ? Gravity.RIGHT : Gravity.LEFT);

		// Header rows return early, after resetting the typeface, padding, page text and
		// background that a recycled row may still carry.
		if (entry.type.equals("88")) {
			title.setTypeface(null, Typeface.BOLD);
			title.setPadding(0, 0, 0, 0);
			page.setText("");
			convertView.setBackgroundColor(Color.TRANSPARENT);
			return convertView;
		}

		title.setTypeface(null, entry.currentYn ? Typeface.BOLD : Typeface.NORMAL);
		// 20 px per level, one level more under section headers.
		int depth = entry.depth + (sectionHeaders ? 1 : 0);
		// At depth 2 under section headers the indent is 3 * 20 = 60 px; this padding is in raw
		// pixels, not dp.
		title.setPadding(depth * 20, 0, 0, 0);

		if (entry.completed.equals("Y")) {
			page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.distance), 0));
		} else if (entry.completed.equals("MathML")) {
			// A MathML entry shows its progress as current/total, so 3 of 10 reads "3/10".
			page.setText(entry.current + "/" + entry.total);
		} else {
			page.setText(paginating ? "..." : " ");
		}

		if (entry.currentYn) {
			convertView.setBackgroundResource(R.color.text_selection_color);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}
}
