package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Lists the book's tables (ImageTableEntry) with chapter, caption and page. Checkbox changes go to
 * the host context, which must implement ItemChangeListener.
 */
public class TableListAdapter extends BaseAdapter implements ItemChangeListener {

	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	private ItemChangeListener callback;

	public TableListAdapter(Context context, ArrayList items) {
		callback = (ItemChangeListener) context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void onItemChanged(View view, int idx, int stat) {
		callback.onItemChanged(view, idx, stat);
	}

	public void setItems(ArrayList items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageTableEntry entry = (ImageTableEntry) getItem(position);

		// The memo list's row: the caption takes the selected text's place; date and memo stay hidden.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_memo_list, null);
			convertView.findViewById(R.id.memo_date).setVisibility(View.GONE);
			convertView.findViewById(R.id.memo_text).setVisibility(View.GONE);
		}
		TextView title = (TextView) convertView.findViewById(R.id.toc_text);
		TextView caption = (TextView) convertView.findViewById(R.id.selection_text);
		TextView page = (TextView) convertView.findViewById(R.id.page);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);

		title.setText(entry.tocText);
		caption.setText(entry.caption);
		page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.pageOffset), 0));

		check.setChecked(entry.checkState == 1);
		if (entry.selectMode == 0) {
			check.setVisibility(View.GONE);
			check.setEnabled(false);
		} else {
			check.setVisibility(View.VISIBLE);
			check.setEnabled(true);
			// The tag carries the row position so the click reports which item changed.
			check.setTag(Integer.valueOf(position));
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemChanged(v, (Integer) v.getTag(), ((CheckBox) v).isChecked() ? 1 : 0);
				}
			});
		}

		return convertView;
	}
}
