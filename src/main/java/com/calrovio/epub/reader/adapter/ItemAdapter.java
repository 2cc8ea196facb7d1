/*
 * Adapts a raw list of ColorStyle entries to a spinner-style view, drawing each entry as a
 * centered 16sp label in its own text color. getView builds the closed view on the platform's
 * simple spinner item layout with the entry's background, while getDropDownView builds each
 * open-list row on the dropdown layout with the entry's dropdown background. Both reuse a recycled
 * view by keeping a ViewHolder in its tag, so the label lookup runs once per inflated view.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrovio.epub.reader.model.ColorStyle;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Raw list whose elements must all be ColorStyle, or the casts in getView, getDropDownView and
	 * getItemId throw ClassCastException.
	 */
	private ArrayList items;

	public ItemAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ColorStyle item = (ColorStyle) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			holder = new ViewHolder(this);
			holder.label = (TextView) convertView.findViewById(android.R.id.text1);
			holder.label.setGravity(Gravity.CENTER);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder in the tag, and the text, size, color and background
			// are all set again below because the row may last have shown another entry.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.label.setText(item.name);
		holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		holder.label.setTextColor(context.getResources().getColor(item.colorRes));
		holder.label.setBackgroundResource(item.dropdownBackgroundRes);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the entry's own id field, not from its position.
		return ((ColorStyle) items.get(position)).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColorStyle item = (ColorStyle) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
			holder = new ViewHolder(this);
			holder.label = (TextView) convertView.findViewById(android.R.id.text1);
			holder.label.setGravity(Gravity.CENTER);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.label.setText(item.name);
		holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		holder.label.setTextColor(context.getResources().getColor(item.colorRes));
		holder.label.setBackgroundResource(item.backgroundRes);
		return convertView;
	}
}
