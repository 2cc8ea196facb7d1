/*
 * Builds the drawer menu rows from ListItem entries in the caller's list. getView reuses or
 * inflates a row, then sets the separator, icon and title every time, because a recycled row still
 * shows the previous item's state.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ListItem;

import java.util.ArrayList;

/**
 * Adapter for the shelf's drawer menu. Each row shows the item's icon (if any) and title; type 2
 * items are secondary entries in smaller text, and a separated item has a line above it.
 */
public class HomeMenuAdapter extends BaseAdapter {
	
	private ArrayList<ListItem> items;
	private LayoutInflater inflater;
	
	/**
	 * The list is held as given, so later changes show only after notifyDataSetChanged.
	 */
	public HomeMenuAdapter(Context context, ArrayList<ListItem> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return items.size();
	}
	public Object getItem(int position) {
		return items.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ListItem item = (ListItem)getItem(position);
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_home_menu, null);
		}
		View separator = convertView.findViewById(R.id.home_menu_separator);
		ImageView icon = (ImageView)convertView.findViewById(R.id.home_menu_icon);
		TextView title = (TextView)convertView.findViewById(R.id.home_menu_title);
		
		separator.setVisibility(item.separated ? View.VISIBLE : View.GONE);
		
		if(item.icon != null) {
			icon.setImageDrawable(item.icon);
			icon.setVisibility(View.VISIBLE);
		} else {
			// Clearing the drawable as well as hiding the view keeps a recycled row from holding
			// on to the previous item's icon.
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}
		
		title.setText(item.title);
		// Sizes are in scaled pixels, so they follow the user's font scale: 15 sp for type 2
		// entries and 18 sp for every other type.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (item.type == 2) ? 15 : 18);
		
		return convertView;
	}
}
