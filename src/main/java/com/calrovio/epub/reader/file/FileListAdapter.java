/*
 * Binds a list of BookInfo rows to cells for browsing folders and picking book files. File rows
 * show an icon, size, date and a select button whose look follows the row's FileState, while
 * directory rows hide the size and button. Taps on the select button go through
 * SelectButtonClickListener to the hosting context, which must implement ItemChangeListener.
 */
package com.calrovio.epub.reader.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter
{
	/**
	 * Taken by casting the constructor's context; a context that does not implement
	 * ItemChangeListener throws ClassCastException.
	 */
	com.calrovio.epub.reader.custom.ItemChangeListener callback;
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	
	public FileListAdapter(Context context, ArrayList data)
	{
		callback = (com.calrovio.epub.reader.custom.ItemChangeListener)context;
		// The caller's list is kept, not copied, so changes the owner makes appear after
		// notifyDataSetChanged.
		items = data;
		inflater = LayoutInflater.from(context);	
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BookInfo entryData = (BookInfo)getItem(position);
		FileViewHolder holder = null;
		View view = null;

		// A new cell looks up its views once and keeps them in a FileViewHolder tag, and a
		// recycled cell reuses that tag. The click listener is attached only here, and the row
		// index travels in the button's tag.
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_cell_external_font_file_list, null);
			holder = new FileViewHolder(this);
			holder.folderIcon = (ImageView)view.findViewById(R.id.icon_import_folder);
			holder.epubIcon = (ImageView)view.findViewById(R.id.icon_import_epub);
			holder.fileName = (TextView)view.findViewById(R.id.file_name);
			holder.fileSize = (TextView)view.findViewById(R.id.file_size);
			holder.fileDate = (TextView)view.findViewById(R.id.file_date);
			holder.selectButton = (ImageView)view.findViewById(R.id.select_button);
			holder.selectButton.setOnClickListener(new SelectButtonClickListener(this));
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (FileViewHolder)view.getTag();
		}

		if (entryData.kind == FileEntryType.FILE)
		{
			holder.folderIcon.setVisibility(View.INVISIBLE);
			holder.epubIcon.setVisibility(View.VISIBLE);
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.selectButton.setVisibility(View.VISIBLE);

			// UNABLE rows are greyed out and their button is disabled, so they cannot be selected.
			if (entryData.state == FileState.UNABLE)
			{
				holder.epubIcon.setSelected(false);
				holder.epubIcon.setEnabled(false);
				holder.fileSize.setEnabled(false);
				holder.fileName.setEnabled(false);
				holder.fileDate.setEnabled(false);
				holder.selectButton.setSelected(false);
				holder.selectButton.setEnabled(false);
			}
			else
			{
				holder.epubIcon.setEnabled(true);
				holder.fileSize.setEnabled(true);
				holder.fileName.setEnabled(true);
				holder.fileDate.setEnabled(true);
				holder.selectButton.setEnabled(true);
				// The tag is refreshed on every bind because recycled cells move between
				// positions.
				holder.selectButton.setTag(position);

				// ABLE shows as unselected; any other enabled state shows as selected.
				if (entryData.state == FileState.ABLE)
				{
					holder.epubIcon.setSelected(false);
					holder.selectButton.setSelected(false);
				}
				else
				{
					holder.epubIcon.setSelected(true);
					holder.selectButton.setSelected(true);
				}
			}
		}
		else
		{
			// Size and button use GONE so they take no space in directory rows, while the two
			// icons swap with INVISIBLE.
			holder.folderIcon.setVisibility(View.VISIBLE);
			holder.epubIcon.setVisibility(View.INVISIBLE);
			holder.fileSize.setVisibility(View.GONE);
			holder.fileName.setEnabled(true);
			holder.fileDate.setEnabled(true);
			holder.selectButton.setVisibility(View.GONE);
		}
		
		holder.fileName.setText(entryData.path);
		// The second argument tells the formatter whether the row is a directory.
		holder.fileSize.setText(ReaderUtil.formatFileSize(entryData.size, entryData.kind != FileEntryType.FILE));
		
		// A zero or negative time leaves the date blank; otherwise the date is wrapped in
		// parentheses.
		if (entryData.modified > 0)
		{
			holder.fileDate.setText("(" + ReaderUtil.formatDateTime(entryData.modified) + ")");
		}
		else
		{
			holder.fileDate.setText("");
		}

		return view;
	}
}
