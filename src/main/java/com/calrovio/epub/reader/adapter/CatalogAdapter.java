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
import com.calrovio.epub.reader.model.CatalogItem;

import java.util.ArrayList;

/**
 * Rows of the OPDS catalogue list: the catalogue's name and address. The row selected in edit mode
 * shows edit and delete buttons, which report action 0 (edit) or 1 (delete) with the row's
 * position to the screen.
 */
public class CatalogAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList items = null;
	private LayoutInflater inflater = null;
	private ListItemActionListener listener = null;

	public CatalogAdapter(Context context, ArrayList items) {
		// The caller's list itself is held; the screen refills and reorders it in place.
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
			convertView = inflater.inflate(R.layout.item_cell_opds_catalog_list, null);
			convertView.findViewById(R.id.catalog_edit_btn).setOnClickListener(this);
			convertView.findViewById(R.id.catalog_delete_btn).setOnClickListener(this);
		}
		CatalogItem item = (CatalogItem) getItem(position);

		TextView nameView = (TextView) convertView.findViewById(R.id.catalog_name_text);
		nameView.setText(item.name);
		TextView urlView = (TextView) convertView.findViewById(R.id.catalog_url_text);
		urlView.setText(item.url);

		ImageView editButton = (ImageView) convertView.findViewById(R.id.catalog_edit_btn);
		ImageView deleteButton = (ImageView) convertView.findViewById(R.id.catalog_delete_btn);
		int buttonVisibility = item.selected ? View.VISIBLE : View.GONE;
		editButton.setVisibility(buttonVisibility);
		deleteButton.setVisibility(buttonVisibility);
		// The position is read back from the tag when a button is pressed, so reused and
		// reordered rows stay correct.
		editButton.setTag(position);
		deleteButton.setTag(position);

		convertView.setSelected(item.selected);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		int action = (v.getId() == R.id.catalog_delete_btn) ? 1 : 0;
		listener.onItemAction(position, action);
	}
}
