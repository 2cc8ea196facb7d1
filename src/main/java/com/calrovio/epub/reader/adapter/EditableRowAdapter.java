/*
 * Shared row binding for editable lists: a subclass supplies each item's name, detail text and
 * selected flag through nameOf, detailOf and isSelected, and getView fills a row of the given
 * layout ids with them. The edit and delete buttons are wired to this adapter once per inflated
 * row. Each bind stores the row position in their tags, and onClick turns a press into
 * onItemAction(position, 0 for edit or 1 for delete) on the host context.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrovio.epub.reader.custom.ListItemActionListener;

import java.util.ArrayList;

/**
 * Rows of a list the user edits (collections, OPDS catalogues): a name and a detail line. The row
 * selected in edit mode shows edit and delete buttons, which report action 0 (edit) or 1 (delete)
 * with the row's position to the screen.
 */
abstract class EditableRowAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList items = null;
	private LayoutInflater inflater = null;
	private ListItemActionListener listener = null;
	private final int layoutId, nameId, detailId, editId, deleteId;

	EditableRowAdapter(Context context, ArrayList items, int layoutId, int nameId, int detailId, int editId, int deleteId) {
		// The caller's list itself is held; the screen refills and reorders it in place.
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		// The context must implement ListItemActionListener, or the cast throws.
		this.listener = (ListItemActionListener) context;
		this.layoutId = layoutId;
		this.nameId = nameId;
		this.detailId = detailId;
		this.editId = editId;
		this.deleteId = deleteId;
	}

	abstract String nameOf(Object item);

	abstract String detailOf(Object item);

	/** Whether the row is the one selected in edit mode. */
	abstract boolean isSelected(Object item);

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
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			// Listeners are attached only when a row is first inflated; recycled rows keep them,
			// and only the tags set below change.
			convertView.findViewById(editId).setOnClickListener(this);
			convertView.findViewById(deleteId).setOnClickListener(this);
		}
		Object item = getItem(position);
		((TextView) convertView.findViewById(nameId)).setText(nameOf(item));
		((TextView) convertView.findViewById(detailId)).setText(detailOf(item));

		View editButton = convertView.findViewById(editId);
		View deleteButton = convertView.findViewById(deleteId);
		// Both buttons are hidden unless the item is selected, so only the row picked in edit mode
		// shows them.
		int buttonVisibility = isSelected(item) ? View.VISIBLE : View.GONE;
		editButton.setVisibility(buttonVisibility);
		deleteButton.setVisibility(buttonVisibility);
		// The position is read back from the tag when a button is pressed, so reused and
		// reordered rows stay correct.
		editButton.setTag(position);
		deleteButton.setTag(position);

		convertView.setSelected(isSelected(item));
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// Any view but the delete button reports action 0.
		int action = (v.getId() == deleteId) ? 1 : 0;
		listener.onItemAction(position, action);
	}
}
