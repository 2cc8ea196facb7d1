/*
 * Keeps the cell layout and name label of one language row so FontLanguageAdapter can rebind
 * recycled cells.
 */
package com.calrovio.epub.reader.file;

import android.widget.RelativeLayout;
import android.widget.TextView;

class FontLanguageViewHolder
{
	final FontLanguageAdapter adapter;

	RelativeLayout itemCell;
	TextView nameView;

	FontLanguageViewHolder(FontLanguageAdapter languageAdapter)
	{
		adapter = languageAdapter;
	}
}
