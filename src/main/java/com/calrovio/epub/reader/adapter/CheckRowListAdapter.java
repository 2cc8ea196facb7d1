/*
 * Base for list adapters whose rows hold a selection checkbox. A subclass's getView calls
 * bindCheck, and a tap on the checkbox reports the row position and its new state (1 checked, 0
 * unchecked) through onItemChanged. onItemChanged forwards it to the host context, which the
 * constructor casts to ItemChangeListener once.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.calrovio.epub.reader.custom.ItemChangeListener;

import java.util.ArrayList;

/**
 * A list whose rows carry a checkbox for selection mode. Checkbox changes go to the host
 * context, which must implement ItemChangeListener.
 */
public abstract class CheckRowListAdapter extends RowListAdapter implements ItemChangeListener {

	private ItemChangeListener callback;

	public CheckRowListAdapter(Context context, ArrayList items) {
		super(context, items);
		// A context that does not implement ItemChangeListener fails here with ClassCastException.
		callback = (ItemChangeListener) context;
	}

	@Override
	public void onItemChanged(View view, int idx, int stat) {
		callback.onItemChanged(view, idx, stat);
	}

	public void setItems(ArrayList items) {
		// The held list is refilled in place rather than replaced, so anything else holding the
		// same list sees the new items.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * The row's checkbox: checked for checkState 1, shown and enabled only in selection mode
	 * (selectMode other than 0).
	 */
	protected void bindCheck(CheckBox check, int position, int checkState, int selectMode) {
		check.setChecked(checkState == 1);
		if (selectMode == 0) {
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
	}
}
