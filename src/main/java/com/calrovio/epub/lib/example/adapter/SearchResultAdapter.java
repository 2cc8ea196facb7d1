/*
 * Serves LabelPair search results to a list view. getCount and getItem read straight from the list
 * given to the constructor. getView inflates a row only when no recycled view is offered, caches
 * its views in a SearchViewHolder tag, and then fills in the contents label, the matched text and
 * the index for each position.
 */
package com.calrovio.epub.lib.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

	private ArrayList items = new ArrayList();
	private LayoutInflater inflater = null;

	public SearchResultAdapter(Context context, ArrayList searchedList) {
		// Keeps the caller's list itself rather than the empty list the field starts with, so
		// later changes to that list show up in getCount and getItem.
		this.items = searchedList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row id is simply the position.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LabelPair tpack = (LabelPair) getItem(position);
		SearchViewHolder holder;

        // A recycled row already carries its holder in the tag, so the view lookups happen once
        // per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.example_reflow_item_cell_text_search_list, null);
            holder = new SearchViewHolder();

            holder.contents = (LinearLayout) convertView.findViewById(R.id.cell_contents);
            holder.tocText = (TextView) convertView.findViewById(R.id.toc_text);
            holder.searchedText = (TextView) convertView.findViewById(R.id.searched_text);
            holder.page = (TextView) convertView.findViewById(R.id.page);

            convertView.setTag(holder);
        } else {
        	holder = (SearchViewHolder) convertView.getTag();
        }
        
        // The background is reset on every bind, because a recycled row may still hold an earlier
        // one.
        holder.contents.setBackgroundResource(R.color.transparent);

        holder.tocText.setText(tpack.firstLabel);
        holder.searchedText.setText(tpack.secondLabel);
        // Concatenating with an empty string passes text to setText; a bare number would be taken
        // as a resource id.
        holder.page.setText("" + tpack.secondIndex);

		return convertView;
	}
}
