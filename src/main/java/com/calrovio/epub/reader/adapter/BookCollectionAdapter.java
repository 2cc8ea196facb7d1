package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ListItemActionListener;
import com.calrovio.epub.reader.model.ResourceInfo;

import java.util.ArrayList;

/**
 * Rows of the book collection list: the collection's name and its book count (ResourceInfo.type).
 * The row enabled in edit mode shows rename and delete buttons, which report action 0 (rename) or
 * 1 (delete) with the row's position to the screen.
 */
public class BookCollectionAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList items = null;
	private LayoutInflater inflater = null;
	private ListItemActionListener listener = null;

	public BookCollectionAdapter(Context context, ArrayList items) {
		// The caller's list itself is held; the screen refills it in place.
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		// The context must implement ListItemActionListener, or the cast throws.
		this.listener = (ListItemActionListener) context;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_book_collection_list, null);
			convertView.findViewById(R.id.collection_rename_btn).setOnClickListener(this);
			convertView.findViewById(R.id.collection_delete_btn).setOnClickListener(this);
		}
		ResourceInfo item = (ResourceInfo) getItem(position);

		TextView nameView = (TextView) convertView.findViewById(R.id.collection_name_text);
		nameView.setText(item.name);
		TextView countView = (TextView) convertView.findViewById(R.id.collection_book_count);
		countView.setText("(" + item.type + ")");

		ImageView renameButton = (ImageView) convertView.findViewById(R.id.collection_rename_btn);
		ImageView deleteButton = (ImageView) convertView.findViewById(R.id.collection_delete_btn);
		int buttonVisibility = item.enabled ? View.VISIBLE : View.GONE;
		renameButton.setVisibility(buttonVisibility);
		deleteButton.setVisibility(buttonVisibility);
		// The position is read back from the tag when a button is pressed, so reused rows stay
		// correct.
		renameButton.setTag(position);
		deleteButton.setTag(position);

		convertView.setSelected(item.enabled);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		int action = (v.getId() == R.id.collection_delete_btn) ? 1 : 0;
		listener.onItemAction(position, action);
	}
}
