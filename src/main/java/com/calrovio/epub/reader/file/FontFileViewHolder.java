/*
 * Holds the name label, five style buttons and preview of one font-file cell, so FontFileAdapter
 * can rebind a recycled cell without new lookups.
 */
package com.calrovio.epub.reader.file;

import android.widget.Button;
import android.widget.TextView;

class FontFileViewHolder
{
	final FontFileAdapter adapter;

	TextView fileNameView;
	Button regularButton;
	Button boldButton;
	Button italicButton;
	Button boldItalicButton;
	Button skipButton;
	TextView previewView;

	FontFileViewHolder(FontFileAdapter fileAdapter)
	{
		adapter = fileAdapter;
	}
}
