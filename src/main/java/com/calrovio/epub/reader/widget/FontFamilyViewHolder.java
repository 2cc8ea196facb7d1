/*
 * Holds the views of one font list row, so that a recycled cell can be rebound without looking
 * them up again, together with the adapter that made it.
 */
package com.calrovio.epub.reader.widget;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class FontFamilyViewHolder {

    public TextView nameText = null;
    public ImageView selectedIcon = null;
    public ImageView deleteButton = null;
    public ImageView downloadButton = null;
    public ProgressBar progressBar = null;

    final FontFamilyListAdapter adapter;

    FontFamilyViewHolder(final FontFamilyListAdapter adapter) {
        this.adapter = adapter;
    }
}
