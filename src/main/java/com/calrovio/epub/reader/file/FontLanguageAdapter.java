/*
 * Lists the font languages that have a native name and highlights the selected one. The list is
 * built once from FontLangType in declaration order. setSelectedPosition moves the highlight and
 * redraws, and getSelectedItem returns the language at that position.
 */
package com.calrovio.epub.reader.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.font.FontLangType;

import java.util.ArrayList;

public class FontLanguageAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	private ArrayList languages = null;
	private int selectedPosition = -1;

	public FontLanguageAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		languages = new ArrayList();
		FontLangType[] langTypes = FontLangType.values();

		for (FontLangType item : langTypes)
		{
			// Entries with an empty native name are left out, so list positions need not match
			// enum ordinals.
			if (!item.nativeName.isEmpty())
			{
				languages.add(item);
			}
		}

		// Starts on the first listed language. If every language were filtered out,
		// getSelectedItem would throw IndexOutOfBoundsException.
		selectedPosition = 0;
	}

	public Object getSelectedItem()
	{
		return getItem(selectedPosition);  
	}

	/**
	 * No range check is made. A position outside the list highlights no row and makes
	 * getSelectedItem throw.
	 */
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return languages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return languages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FontLanguageViewHolder holder = null;
		View view = null;

		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_cell_font_language_list, null);
			holder = new FontLanguageViewHolder(this);
			holder.itemCell = (RelativeLayout)view.findViewById(R.id.font_language_item_cell);
			holder.nameView = (TextView)view.findViewById(R.id.font_language_name);
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (FontLanguageViewHolder)view.getTag();
		}

		FontLangType langType = (FontLangType)getItem(position);

		// Selection is set on every bind so a recycled cell does not keep an old highlight.
		if (position == selectedPosition)
		{
			holder.itemCell.setSelected(true);
		}
		else
		{
			holder.itemCell.setSelected(false);
		}

		holder.nameView.setText(langType.nativeName);
		return view;
	}
}
