/*
 * Backs a list of font entries taken from a PageController: getFontCount gives the row count and
 * getFontItem gives each row's entry. Each row shows the entry's name, a selected mark, and a
 * download button, a progress bar or a delete button depending on the entry's status. Rows are
 * recycled through a FontFamilyViewHolder kept in the cell's tag, and each button stores its row
 * position in its own tag. The adapter also listens to those buttons and forwards their clicks to
 * downloadFont or deleteFont on the same PageController. Until setFontFamilies is called, the list
 * is empty.
 */
package com.calrovio.epub.reader.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.data.TtsState;
import com.calrovio.epub.reader.epub.control.PageController;

final class FontFamilyListAdapter extends BaseAdapter implements View.OnClickListener {
	// //////////////////////////////////////////////////////
	//
	// Dependencies
	//
	// //////////////////////////////////////////////////////

	private LayoutInflater inflater = null;
	/**
	 * Supplies both the entries and the download and delete actions. While it is null the count is
	 * zero, getItem returns null and button clicks are ignored.
	 */
	private PageController fontFamilies = null;

	// //////////////////////////////////////////////////////
	//
	// Behaviors
	//
	// //////////////////////////////////////////////////////

	public FontFamilyListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

    /**
     * No change notification is sent here, so a list already on screen keeps its old rows until
     * the adapter is told that its data changed.
     */
    public void setFontFamilies(PageController fonts) {
        this.fontFamilies = fonts;
    }

	@Override
	public int getCount() {
		return (this.fontFamilies == null ? 0 : this.fontFamilies.getFontCount());
	}

	@Override
	public Object getItem(int position) {
		return (this.fontFamilies == null ? null : this.fontFamilies.getFontItem(position));
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not follow an entry when the list changes.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getFontItem must return a TtsState, or this cast throws ClassCastException.
		TtsState fontFamily = (TtsState) getItem(position);
		if (fontFamily == null) {
			return null;
		}

        FontFamilyViewHolder holder;
		View cell = convertView;
		if (cell == null) {
			cell = this.inflater.inflate(R.layout.item_cell_epub_reflow_font_family_list, null);
            holder = new FontFamilyViewHolder(this);
			holder.selectedIcon = (ImageView) cell.findViewById(R.id.img_font_family_list_item_selected);
			holder.nameText = (TextView) cell.findViewById(R.id.textview_font_family_list_item_name);
			holder.deleteButton = (ImageView) cell.findViewById(R.id.btn_font_family_delete);
            // The click listeners are attached only when a cell is inflated. Recycled cells keep
            // them, and only their tag positions are rewritten below.
            holder.deleteButton.setOnClickListener(this);
			holder.downloadButton = (ImageView) cell.findViewById(R.id.btn_font_family_download);
            holder.downloadButton.setOnClickListener(this);
			holder.progressBar = (ProgressBar) cell.findViewById(R.id.progress_font_family_download);
			cell.setTag(holder);

		} else {
            holder = (FontFamilyViewHolder) cell.getTag();
		}

		holder.nameText.setText(fontFamily.speechText);
		// INVISIBLE rather than GONE keeps the row layout the same whether or not the mark shows.
		holder.selectedIcon.setVisibility((fontFamily.speaking ? View.VISIBLE : View.INVISIBLE));

		// Every branch sets all three visibilities, so a recycled cell never keeps the button
		// state of the row it showed before.
		switch (fontFamily.status) {
		case ABLE:
			holder.deleteButton.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			break;

		case IN_PROGRESS:
			holder.deleteButton.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			break;

		default:
			// For any status other than ABLE and IN_PROGRESS, the delete button shows only when
			// paused is true.
			holder.deleteButton.setVisibility(fontFamily.paused ? View.VISIBLE : View.INVISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			break;
		}

		// The position is rewritten on every bind because recycled cells move between rows, and
		// onClick reads it back as an Integer.
		holder.deleteButton.setTag(position);
		holder.downloadButton.setTag(position);

		return cell;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		if (this.fontFamilies != null) {
			final int viewId = view.getId();
			// This reads the position that getView stored in the tag; a view whose tag is not an
			// Integer would fail at this cast.
			final int position = ((Integer) view.getTag()).intValue();

			switch (viewId) {
			case R.id.btn_font_family_download:
				this.fontFamilies.downloadFont(position);
				break;

			case R.id.btn_font_family_delete:
				this.fontFamilies.deleteFont(position);
				break;

			default:
				break;
			}
		}
	}
}
