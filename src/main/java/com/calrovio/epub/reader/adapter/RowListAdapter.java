/*
 * Base for the reader's simple list adapters: it serves the count, the items and position ids from
 * the held list, and inflateRow gives subclasses a row view to fill in getView.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Common part of the reader's list adapters: the list passed in is kept (changes show after
 * notifyDataSetChanged()), one row per item with its position as id, and the row views come
 * from one layout.
 */
public abstract class RowListAdapter extends BaseAdapter {

	protected ArrayList items;
	protected LayoutInflater inflater;

	public RowListAdapter(Context context, ArrayList items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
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

	/**
	 * The row to fill: convertView when the list hands one back, else a new row of the layout
	 * with the views named in goneIds hidden.
	 */
	protected View inflateRow(View convertView, int layout, int... goneIds) {
		// The goneIds are hidden only on a fresh inflate, so a subclass that shows one of these
		// views must set it back itself. Every id must exist in the layout.
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			for (int id : goneIds) {
				convertView.findViewById(id).setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
