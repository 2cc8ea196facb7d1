/*
 * Binds rows of four page thumbnails. getView inflates or reuses a shelf row and sets the gaps
 * through setGaps, which ShelfGridAdapter overrides; bindRow then loads any missing thumbnails
 * into the PageItem and binds each slot. The thumbnail width depends on setListWidth having been
 * called with the list's width, and on gapCount, which subclasses change. Taps reach onClick,
 * which reads the row and slot from the view's tag and passes them to the host's onItemChanged.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Page shelf of the two-page fixed reader (FixedTocList, page mode 2): each row is one PageItem
 * of four pages shown as two spreads, slots 1+2 and 3+4. A tap on a page reports the row and the
 * slot (1 to 4) to the host, which must implement ItemChangeListener. Bookmarked pages get a
 * coloured frame. The decoded thumbnails are kept in the item's four bitmap fields, which the
 * host recycles when it closes.
 */
public class ShelfAdapter extends RowListAdapter implements View.OnClickListener {

	static final int BOOKMARK_FRAME_COLOR = 0xFFFF8C00;

	ItemChangeListener callback;
	int listWidth = 0;
	/** Space between the two spreads of a row, in px. */
	int spreadGap;
	/** How many gaps a row holds: one between the spreads. */
	int gapCount = 1;

	public ShelfAdapter(Context context, ArrayList items) {
		super(context, items);
		callback = (ItemChangeListener) context;
		// Converts 12 dp to pixels; at density 2 that is 24 px.
		spreadGap = (int) (12 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The list width decides the thumbnail size: four pages and the gaps share it. Before layout
	 * the width is 0 and the images keep their own size.
	 */
	public void setListWidth(int width) {
		listWidth = width;
	}

	int thumbnailWidth() {
		// Four thumbnails share the width left after the gaps: a 1000 px list with one 24 px gap
		// gives (1000 - 24) / 4 = 244 px. The result is 0 while the width is unknown.
		return listWidth > 0 ? (listWidth - spreadGap * gapCount) / 4 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflateRow(convertView, R.layout.epub_fixed_toc_shelf_row);
		PageItem item = (PageItem) items.get(position);
		ImageView[] pages = new ImageView[] {
				(ImageView) convertView.findViewById(R.id.shelf_page_1),
				(ImageView) convertView.findViewById(R.id.shelf_page_2),
				(ImageView) convertView.findViewById(R.id.shelf_page_3),
				(ImageView) convertView.findViewById(R.id.shelf_page_4) };
		setGaps(pages);
		bindRow(item, position, pages);
		return convertView;
	}

	/**
	 * The gap separates the spreads: before slot 3 only.
	 */
	void setGaps(ImageView[] pages) {
		setGap(pages[2], spreadGap);
	}

	void setGap(ImageView view, int gap) {
		// The cast needs the page views to sit in a LinearLayout; setLayoutParams is called again
		// so the changed margin is laid out.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.leftMargin = gap;
		view.setLayoutParams(lp);
	}

	final void bindRow(PageItem item, int position, ImageView[] pages) {
		int width = thumbnailWidth();
		// Each page's thumbnail is decoded once and kept in the PageItem. A slot whose page does
		// not exist is never decoded, and a null result is tried again on the next bind.
		if (item.thumbnail == null && item.exists1)
			item.thumbnail = ReaderUtil.loadThumbnail(item.path1);
		if (item.largeThumbnail == null && item.exists2)
			item.largeThumbnail = ReaderUtil.loadThumbnail(item.path2);
		if (item.smallThumbnail == null && item.exists3)
			item.smallThumbnail = ReaderUtil.loadThumbnail(item.path3);
		if (item.coverImage == null && item.exists4)
			item.coverImage = ReaderUtil.loadThumbnail(item.path4);
		bindPage(pages[0], item.exists1, item.thumbnail, item.fixedBookMark1, position, 1, width);
		bindPage(pages[1], item.exists2, item.largeThumbnail, item.fixedBookMark2, position, 2, width);
		bindPage(pages[2], item.exists3, item.smallThumbnail, item.fixedBookMark3, position, 3, width);
		bindPage(pages[3], item.exists4, item.coverImage, item.fixedBookMark4, position, 4, width);
	}

	/**
	 * An empty slot keeps its place but shows nothing and takes no taps.
	 */
	private void bindPage(ImageView view, boolean exists, Bitmap bitmap, int bookmark, int position,
			int slot, int width) {
		if (width > 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.width = width;
			view.setLayoutParams(lp);
		}
		view.setImageBitmap(exists ? bitmap : null);
		view.setBackgroundColor(exists && bookmark > 0 ? BOOKMARK_FRAME_COLOR : Color.TRANSPARENT);
		// The tag carries the row and the slot, so a reused view reports the item it now shows.
		view.setTag(new int[] { position, slot });
		view.setOnClickListener(exists ? this : null);
		// setOnClickListener(null) leaves a view clickable, so clickability is set separately for
		// empty slots.
		view.setClickable(exists);
	}

	@Override
	public void onClick(View v) {
		int[] tag = (int[]) v.getTag();
		callback.onItemChanged(v, tag[0], tag[1]);
	}
}
