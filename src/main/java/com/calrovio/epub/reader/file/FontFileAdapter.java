/*
 * Lists the files of one font family and lets the user assign each file to regular, bold, italic
 * or bold-italic, or skip it. The family holds four indices for those styles: firstIndex,
 * lastIndex, currentIndex and selectedIndex. getView shows each row's assignment and a preview in
 * that style. onClick moves a style to the tapped row, edits the family in place and redraws.
 */
package com.calrovio.epub.reader.file;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.font.FontDownloadRequest;

public class FontFileAdapter extends BaseAdapter implements View.OnClickListener
{
	private LayoutInflater inflater = null;
	/**
	 * Null until setFamily is called; until then getCount reports no rows.
	 */
	private FontDownloadRequest family = null;

	public FontFileAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);	
	}

	public void setFamily(FontDownloadRequest value)
	{
		family = value;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return (family == null) ? 0 : family.entries.size(); 
	}

	@Override
	public Object getItem(int position)
	{
		return (family == null) ? null : family.entries.get(position);  
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FontFileViewHolder holder = null;
		View view = null;

		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_cell_font_file_list, null);
			holder = new FontFileViewHolder(this);
			holder.fileNameView = (TextView)view.findViewById(R.id.textview_font_file_name);
			holder.regularButton = (Button)view.findViewById(R.id.btn_font_style_regular);
			// All five buttons share this adapter as listener and carry their row in the tag, so
			// one onClick serves every row.
			holder.regularButton.setOnClickListener(this);
			holder.boldButton = (Button)view.findViewById(R.id.btn_font_style_bold);
			holder.boldButton.setOnClickListener(this);
			holder.italicButton = (Button)view.findViewById(R.id.btn_font_style_italic);
			holder.italicButton.setOnClickListener(this);
			holder.boldItalicButton = (Button)view.findViewById(R.id.btn_font_style_bold_italic);
			holder.boldItalicButton.setOnClickListener(this);
			holder.skipButton = (Button)view.findViewById(R.id.btn_font_style_skip);
			holder.skipButton.setOnClickListener(this);
			holder.previewView = (TextView)view.findViewById(R.id.textview_font_style_preview);
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (FontFileViewHolder)view.getTag();
		}

		// getView is only reached with a non-null family, because getCount returns 0 without one.
		DrmFileEntry fileEntry = (DrmFileEntry)family.entries.get(position);
		holder.fileNameView.setText(fileEntry.entryPath);

		holder.regularButton.setTag(position);
		// Stays true only when no style index points at this row. The skip button is then selected
		// and the preview hidden.
		boolean skip = true;

		if (family.firstIndex == position)
		{
			holder.regularButton.setSelected(true);
			holder.previewView.setText(family.lang.sampleText);
			// When one row holds several styles, the last matching block sets the preview. For
			// example, a row holding both regular and bold shows bold.
			holder.previewView.setTypeface(Typeface.createFromFile(fileEntry.path), Typeface.NORMAL);
			skip = false;
		}
		else
		{
			holder.regularButton.setSelected(false);
		}

		holder.boldButton.setTag(position);

		if (family.lastIndex == position)
		{
			holder.boldButton.setSelected(true);
			holder.previewView.setText(family.lang.sampleText);
			holder.previewView.setTypeface(Typeface.createFromFile(fileEntry.path), Typeface.BOLD);
			skip = false;
		}
		else
		{
			holder.boldButton.setSelected(false);
		}

		holder.italicButton.setTag(position);

		if (family.currentIndex == position)
		{
			holder.italicButton.setSelected(true);
			holder.previewView.setText(family.lang.sampleText);
			holder.previewView.setTypeface(Typeface.createFromFile(fileEntry.path), Typeface.ITALIC);
			skip = false;
		}
		else
		{
			holder.italicButton.setSelected(false);
		}

		holder.boldItalicButton.setTag(position);

		if (family.selectedIndex == position)
		{
			holder.boldItalicButton.setSelected(true);
			holder.previewView.setText(family.lang.sampleText);
			holder.previewView.setTypeface(Typeface.createFromFile(fileEntry.path), Typeface.BOLD_ITALIC);
			skip = false;
		}
		else
		{
			holder.boldItalicButton.setSelected(false);
		}

		holder.skipButton.setTag(position);

		if (skip)
		{
			holder.skipButton.setSelected(true);
		}
		else
		{
			holder.skipButton.setSelected(false);
		}

		holder.previewView.setVisibility(skip ? View.GONE : View.VISIBLE);
		return view;
	}

	/**
	 * Ignores taps on an already selected button. Otherwise it first clears every style that
	 * points at the tapped row, then gives the tapped style to that row, taking it from any row
	 * that had it. Skip only clears: tapping skip on row 2 when lastIndex is 2 sets lastIndex to
	 * -1.
	 */
	@Override
	public void onClick(View view)
	{
		if (!view.isSelected())
		{
			int viewId = view.getId();
			// getView stored the row position as an Integer in this tag.
			int position = (Integer)view.getTag();

			if (family.firstIndex == position)
			{
				family.firstIndex = -1;
			}

			if (family.lastIndex == position)
			{
				family.lastIndex = -1;
			}

			if (family.currentIndex == position)
			{
				family.currentIndex = -1;
			}

			if (family.selectedIndex == position)
			{
				family.selectedIndex = -1;
			}

			switch (viewId)
			{
			case R.id.btn_font_style_regular:
				family.firstIndex = position;
				break;

			case R.id.btn_font_style_bold:
				family.lastIndex = position;
				break;

			case R.id.btn_font_style_italic:
				family.currentIndex = position;
				break;

			case R.id.btn_font_style_bold_italic:
				family.selectedIndex = position;
				break;

			default:
				break;
			}

			notifyDataSetChanged();
		}
	}
}
