/*
 * Caches the four views of a search result row so that getView skips repeated lookups.
 */
package com.calrovio.epub.lib.example.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

class SearchViewHolder {
	public TextView tocText;
	public TextView searchedText;
	public TextView page;
	public LinearLayout contents;
}
