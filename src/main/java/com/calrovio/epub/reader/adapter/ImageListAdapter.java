/*
 * Feeds a list view with a book's image entries, either one entry per row or two entries side by
 * side, chosen by columnMode. getCount and getView both read columnMode, so the row count and the
 * rows built for it use the same layout. Each visible checkbox carries its item index as a tag and
 * gets one of three click listeners, which call onItemChanged here, and that call is handed to the
 * hosting context. Cover bitmaps come from ReaderUtil, using the paths in the BookInfo given to
 * setStyle.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter implements ItemChangeListener {
	private Context context = null;
	private ArrayList items = new ArrayList();
	private BookInfo style = null;
	private LayoutInflater inflater;
	private ItemChangeListener callback;
	
	public final int singleMode = 1;
	public final int doubleMode = 2;
	
	/**
	 * Starts in single mode; any value other than singleMode or doubleMode makes getCount return 0
	 * and getView return the given convertView unchanged.
	 */
	private int columnMode = singleMode;
	
	public ImageListAdapter(Context context, ArrayList items) {
		this.context = context;
		// The context must implement ItemChangeListener, or this cast throws ClassCastException.
		callback = (ItemChangeListener) context;
		// The caller's list is kept by reference, so setItems later clears and refills that same
		// list object.
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Reads opfDir, epubFileName and the DRM fields from style; before setStyle, style is null,
	 * the field access throws inside the try, and null is returned as for any other failure.
	 */
	private Bitmap loadCover(String cover) {
		Bitmap bmp = null;
		try {
			bmp = ReaderUtil.loadCoverBitmap(context, 200, "",
											style.opfDir, cover, style.epubFileName,
											style.drmId, style.drmVersion, "default");	
		}
		catch(Exception ex) {
		}
		
		return bmp;
	}
	
	private View getSingleView(int position, View convertView, ViewGroup parent) {
		// In single mode the row position is the item index.
		ImageTableEntry entry = (ImageTableEntry) getItem(position);
		// Only a new row inflates its layout and looks up its views; a recycled row reuses the
		// holder stored as its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_img_list, null);
			final SingleCellHolder viewHolder = new SingleCellHolder(this);
			viewHolder.title = (TextView) convertView.findViewById(R.id.toc_text);
			viewHolder.page = (TextView) convertView.findViewById(R.id.page);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image_src);
			viewHolder.altText = (TextView) convertView.findViewById(R.id.alt_text);
			viewHolder.check = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);
			convertView.setTag(viewHolder);
		}
		
		final SingleCellHolder holder = (SingleCellHolder) convertView.getTag();
		holder.title.setText(entry.tocText);
		// The page shown is page plus pageOffset. For example, 12 and 3 give 15, after the
		// "p" prefix.
		holder.page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.pageOffset), 0));
		
		Bitmap bmp = loadCover(entry.imagePath);
		// Only a non-null bitmap replaces the image, so a failed load leaves the ImageView as it
		// was.
		if (bmp != null) {
			holder.image.setImageBitmap(bmp);
		}
		
		holder.altText.setText(entry.caption);
		
		// Only states 0 and 1 set the checkbox; any other value leaves the recycled checkbox as it
		// was.
		if (entry.checkState == 0) {
			holder.check.setChecked(false);
		} else if (entry.checkState == 1) {
			holder.check.setChecked(true);
		}
		
		// selectMode 0 hides and disables the checkbox; any other value shows it, tags it with the
		// item index the listener reads back, and attaches a fresh listener.
		if (entry.selectMode == 0) {
			holder.check.setVisibility(View.GONE);
			holder.check.setEnabled(false);
		} else {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setEnabled(true);
			holder.check.setTag(Integer.valueOf(position));
			
			holder.check.setOnClickListener(new SingleCheckListener(this));			
		}
		
		return convertView;
	}

	private View getDoubleView(int position, View convertView, ViewGroup parent) {
		// Row p shows item 2p on the left and, if present, item 2p+1 on the right; for example,
		// row 2 shows items 4 and 5.
		ImageTableEntry entry = (ImageTableEntry) getItem(position * 2);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_img_list_2ea, null);
			final DoubleCellHolder viewHolder = new DoubleCellHolder(this);
			viewHolder.titleLeft = (TextView) convertView.findViewById(R.id.toc_text_left);
			viewHolder.pageLeft = (TextView) convertView.findViewById(R.id.page_left);
			viewHolder.imageLeft = (ImageView) convertView.findViewById(R.id.image_src_left);
			viewHolder.altTextLeft = (TextView) convertView.findViewById(R.id.alt_text_left);
			viewHolder.checkLeft = (CheckBox) convertView.findViewById(R.id.memo_sel_chk_left);
			viewHolder.titleRight = (TextView) convertView.findViewById(R.id.toc_text_right);
			viewHolder.pageRight = (TextView) convertView.findViewById(R.id.page_right);
			viewHolder.imageRight = (ImageView) convertView.findViewById(R.id.image_src_right);
			viewHolder.altTextRight = (TextView) convertView.findViewById(R.id.alt_text_right);
			viewHolder.checkRight = (CheckBox) convertView.findViewById(R.id.memo_sel_chk_right);
			convertView.setTag(viewHolder);
		}
		
		final DoubleCellHolder holder = (DoubleCellHolder) convertView.getTag();
		holder.titleLeft.setText(entry.tocText);
		holder.pageLeft.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.pageOffset), 0));
		
		Bitmap bmp = loadCover(entry.imagePath);
		if (bmp != null) {
			holder.imageLeft.setImageBitmap(bmp);
		}
		
		holder.altTextLeft.setText(entry.caption);
		
		if (entry.checkState == 0) {
			holder.checkLeft.setChecked(false);
		} else if (entry.checkState == 1) {
			holder.checkLeft.setChecked(true);
		}
		if (entry.selectMode == 0) {
			holder.checkLeft.setVisibility(View.GONE);
			holder.checkLeft.setEnabled(false);
		} else {
			holder.checkLeft.setVisibility(View.VISIBLE);
			holder.checkLeft.setEnabled(true);
			// The tag holds the item index, not the row position, so the callback receives 2p.
			holder.checkLeft.setTag(Integer.valueOf(position * 2));
			
			holder.checkLeft.setOnClickListener(new DoubleLeftCheckListener(this));				
		}
		
		// With 5 items, row 2 has left item 4, and 5 > 5 fails, so the right side is not rebound.
		if (items.size() > (position * 2) + 1) {
			entry = (ImageTableEntry) getItem((position * 2) + 1);
			holder.titleRight.setText(entry.tocText);
			holder.pageRight.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.pageOffset), 0));
			
			bmp = loadCover(entry.imagePath);
			if (bmp != null) {
				holder.imageRight.setImageBitmap(bmp);
			}
			
			holder.altTextRight.setText(entry.caption);
			
			if (entry.checkState == 0) {
				holder.checkRight.setChecked(false);
			} else if (entry.checkState == 1) {
				holder.checkRight.setChecked(true);
			}
			if (entry.selectMode == 0) {
				holder.checkRight.setVisibility(View.GONE);
				holder.checkRight.setEnabled(false);
			} else {
				holder.checkRight.setVisibility(View.VISIBLE);
				holder.checkRight.setEnabled(true);
				holder.checkRight.setTag(Integer.valueOf((position * 2) + 1));
				
				holder.checkRight.setOnClickListener(new DoubleRightCheckListener(this));				
			}
		}		
		
		return convertView;
	}
	
	@Override
	public void onItemChanged(View view, int idx, int stat) {
		callback.onItemChanged(view, idx, stat);
	}	
	
	public void setStyle(BookInfo value) {
		style = value;
	}
	
	public void setItems(ArrayList items) {
		// Clears and refills the held list instead of replacing it, then asks the list view to
		// redraw.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();		
	}
	
	@Override
	public int getCount() {
		int total = 0;
		
		if (columnMode == singleMode) {
			total = items.size();
		} else if (columnMode == doubleMode) {
			// Double mode rounds up: 5 items give 5 / 2 = 2 plus 1 for the remainder, so 3 rows.
			total = items.size() / 2;
			if (items.size() % 2 > 0) {
				total += 1;
			}
		}
		
		return total;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, which in double mode are not item indexes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (columnMode == singleMode) {
			convertView = getSingleView(position, convertView, parent);
		} else if (columnMode == doubleMode) {
			convertView = getDoubleView(position, convertView, parent);
		}
		
		return convertView;
	}
		
}
