/*
 * One adapter serves several navigation lists, and listType decides how each item is cast and
 * which row views are shown. Callers set the items, list type, layout, image loader, bookmarks and
 * progress through setters, and getCount and getView read that shared state each time they are
 * called. When the layout is fixed with dual page mode and the list type is THUMBNAIL, rows are
 * two-page spreads rather than items, and each row maps back to at most two item indices. Every
 * type uses the same inflated layout and hides the views it does not use.
 */
package com.calrovio.epub.lib.example.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.highlight.HighlightTypeMapper;
import com.calrovio.epub.lib.example.storage.ReaderThemeResources;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.settings.BookmarkRecord;
import com.calrovio.epub.lib.settings.HighlightRecord;
import com.calrovio.epub.lib.settings.ImageRecord;
import com.calrovio.epub.lib.settings.NoteRecord;
import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.settings.SearchRecord;
import com.calrovio.epub.lib.settings.SpanRecord;
import com.calrovio.epub.lib.settings.TextRecord;
import com.calrovio.epub.lib.types.AnnotationStyle;
import com.calrovio.epub.lib.types.BookLayout;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class TocListAdapter extends BaseAdapter {
	
	/**
	 * Supplies thumbnails and page images. getView calls it without a null check in the THUMBNAIL
	 * and IMAGE branches, so it must be set before those lists bind.
	 */
	private BookHost imageLoader = null;
	private ArrayList items = null;
	private ArrayList bookmarks = null;
	private LayoutInflater inflater;
	private NavItemType listType = NavItemType.TOC;
	/**
	 * Row index drawn in cyan in highlight, memo and bookmark lists; -1 matches no row.
	 */
	public int selectedPosition = -1;
	/**
	 * When set, the row whose item index equals findLastPageIndex shows the progress percentage
	 * instead of its page number.
	 */
	private boolean hasProgress = false;
	private float progress = -1;
	/**
	 * When null, getCount never switches to spreads, but the THUMBNAIL branch of getView reads its
	 * pageMode directly, so thumbnail lists need it set.
	 */
	private BookInfo layout = null;
	
	// One past the index of the last item that has a page number, or -1
	private int findLastPageIndex() {
		int lastIndex = -1;
		// Scans from the end and stops at the first item whose width is nonzero. For example,
		// widths [3, 5, 0] skip index 2, stop at index 1 and return 2. Every item is cast to
		// ImageRecord, so this only fits the contents-style lists that call it.
		for(int i=(getCount() - 1); i>=0; i--) {
			ImageRecord tpack = (ImageRecord) getItem(i);
			if(tpack.width != 0) {
				lastIndex = (i + 1);
				break;
			}
		}
		return lastIndex;
	}
	
	public TocListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Empties the list passed to setItems itself, then refreshes the view; with no items set, it
	 * does nothing.
	 */
	public void clear() {
		if(items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}
	public void setProgress(float p) {
		// -1 turns the progress display off; the old value stays stored but is ignored.
		if(p == -1) {
			hasProgress = false;
		} else {
			hasProgress = true;
			progress = p;
		}
		
	}
	public void setListType(NavItemType type) {
		listType = type;
	}
	public void setLayout(BookInfo layout) {
		this.layout = layout;
	}
	public void setImageLoader(BookHost imageLoader) {
		this.imageLoader = imageLoader;
	}
	/**
	 * None of these setters call notifyDataSetChanged, so the caller must refresh the list after
	 * changing them.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}
	
	public void setBookmarks(ArrayList items) {
		this.bookmarks = items;
	}

	@Override
	public int getCount() {
		if(items == null) return 0;
		else {
			// Spread counting applies only when all four conditions hold; any other combination
			// counts one row per item.
			if(layout != null && 
				layout.layout == BookLayout.FIXEDLAYOUT && 
				layout.pageMode == PageMode.DUAL && 
				listType == NavItemType.THUMBNAIL) {
				return spreadCount();
			}
		}
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Indexes items directly. In spread mode a position is a spread number, so the thumbnail
		// branch converts it with getLeftPageIndex before calling this.
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}


	// Index of the left page shown in the given spread row
	public int getLeftPageIndex(int rightPageIndex) {
		// Row 0 gives -1, so the first page (index 0) sits alone on the right. Row 1 gives 1,
		// paired with 2, and row 2 gives 3, paired with 4.
		return (rightPageIndex * 2) - 1; 
	}
	
	// Number of two-page spreads; the first page stands alone
	private int spreadCount() {
		// Adding one accounts for the empty left slot of the first spread. With 5 items, 6 / 2 = 3
		// rows: [-,0], [1,2], [3,4]. With 4 items, 5 / 2 = 2 with remainder 1, so 3 rows: [-,0],
		// [1,2], [3,-].
		int size = items.size();
		size = size + 1;
		int spreadCount = size / 2;
		int lastCount = size % 2;
		if(lastCount > 0) spreadCount = spreadCount + 1;
		return spreadCount;
	} 
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocViewHolder holder;

		// The layout is inflated once per recycled view. Its holder is kept in the tag and covers
		// the views of every list type.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.example_item_cell_toc_list, null);

			holder = new TocViewHolder();
			holder.contents = (LinearLayout) convertView.findViewById(R.id.cell_contents);
			holder.title = (TextView) convertView.findViewById(R.id.textview_toc_text);
			holder.page = (TextView) convertView.findViewById(R.id.textview_page);
			holder.date = (TextView) convertView.findViewById(R.id.textview_date);
			holder.content = (TextView) convertView.findViewById(R.id.textview_content);
			holder.memo = (TextView) convertView.findViewById(R.id.textview_memo);
			holder.leftThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_left);
			holder.rightThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_right);
			holder.centerPoint = (LinearLayout) convertView.findViewById(R.id.center_point);

			convertView.setTag(holder);
		} else {
			holder = (TocViewHolder) convertView.getTag();
		}

		// These four list types share one row format built from ImageRecord fields.
		if(listType == NavItemType.TOC || listType == NavItemType.LANDMARK || 
				listType == NavItemType.PAGELIST || listType == NavItemType.LOI) {
			ImageRecord tpack = (ImageRecord) getItem(position);

			// Items with cropped set are drawn on a cyan background, and all others are
			// transparent.
			if(tpack.cropped) {
				holder.contents.setBackgroundColor(Color.CYAN);
			} else {
				holder.contents.setBackgroundColor(Color.TRANSPARENT);
			}
			String desc = "";
			// Indents by six spaces per height level. Height 2 puts twelve spaces before the path,
			// and height 0 entries get no indent and a bold title.
			for(int i=0; i<tpack.height; i++) desc += "      ";
			desc = desc + tpack.path;
			if(tpack.height == 0) {
				holder.title.setTypeface(null, Typeface.BOLD);
			} else {
				holder.title.setTypeface(null, Typeface.NORMAL);
			}
			holder.title.setText(desc);
			// The scan is rerun for every bound row. The result is compared with the item's own
			// index field, not its list position.
			int last = findLastPageIndex();
			if(hasProgress && last == tpack.index) {
				// The cast drops the fraction, so 42.9 is shown as "[ 42% ]".
				holder.page.setText("[ " + (int) progress + "% ]");
			} else {
				holder.page.setText("" + tpack.width);
			}
			// Text is cleared as well as hidden, so a recycled row shows nothing left over if
			// these views become visible again.
			holder.date.setText("");
			holder.content.setText("");
			holder.memo.setText("");

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.memo.setVisibility(View.GONE);
			holder.leftThumbnail.setVisibility(View.GONE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		} else if(listType == NavItemType.HIGHLIGHT) {
			HighlightRecord tpack = (HighlightRecord) getItem(position);
			if(position == selectedPosition) {
				holder.contents.setBackgroundColor(Color.CYAN);
			} else {
				holder.contents.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.title.setTypeface(null, Typeface.BOLD);
			
			// colorIndex chooses the style. An underline is drawn in the selection color across
			// the whole label. Otherwise the label gets a background in the swatch at that index,
			// so colorIndex must lie within swatchColorsA.
			if(HighlightTypeMapper.typeFor(tpack.colorIndex) == AnnotationStyle.UNDERLINE) {
				int color = ReaderThemeResources.selectionColor;
				SpannableString content = new SpannableString(tpack.label);
				content.setSpan(new UnderlineSpan(color), 0, content.length(), 0);
				holder.content.setText(content);
			} else {
				int color = ReaderThemeResources.swatchColorsA[tpack.colorIndex];
				Spannable sp=new SpannableString(tpack.label);
				sp.setSpan(new BackgroundColorSpan(color),0,tpack.label.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.content.setText(sp);
			}
			
			holder.title.setText(tpack.startText);
			holder.page.setText("" + tpack.endOffset);
			holder.date.setText(tpack.endText);

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			// INVISIBLE, unlike GONE, keeps the memo's space in the row layout.
			holder.memo.setVisibility(View.INVISIBLE);
			holder.leftThumbnail.setVisibility(View.GONE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		} else if(listType == NavItemType.MEMO) {
			// Memo rows read SearchRecord fields. matchCount chooses the style and swatch index,
			// query is the marked text, and replacement fills the memo line.
			SearchRecord tpack = (SearchRecord) getItem(position);
			if(position == selectedPosition) {
				holder.contents.setBackgroundColor(Color.CYAN);
			} else {
				holder.contents.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.title.setTypeface(null, Typeface.BOLD);

			if(HighlightTypeMapper.typeFor(tpack.matchCount) == AnnotationStyle.UNDERLINE) {
				int color = ReaderThemeResources.selectionColor;
				SpannableString content = new SpannableString(tpack.query);
				content.setSpan(new UnderlineSpan(color), 0, content.length(), 0);
				holder.content.setText(content);
			} else {
				// As with highlights, matchCount must be a valid index into swatchColorsA.
				int color = ReaderThemeResources.swatchColorsA[tpack.matchCount];
				Spannable sp=new SpannableString(tpack.query);
				sp.setSpan(new BackgroundColorSpan(color),0,tpack.query.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.content.setText(sp);
			}

			holder.title.setText(tpack.startText);
			holder.page.setText("" + tpack.end);
			holder.date.setText(tpack.endText);
			holder.memo.setText(tpack.replacement);

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.memo.setVisibility(View.VISIBLE);
			holder.leftThumbnail.setVisibility(View.GONE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		} else if(listType == NavItemType.BOOKMARK) {
			BookmarkRecord tpack = (BookmarkRecord) getItem(position);
			if(position == selectedPosition) {
				holder.contents.setBackgroundColor(Color.CYAN);
			} else {
				holder.contents.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.title.setTypeface(null, Typeface.BOLD);
			
			holder.title.setText(tpack.startText);
			holder.page.setText("" + tpack.endOffset);
			holder.date.setText(tpack.endText);
			holder.content.setText(tpack.label);
			holder.memo.setText("");

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			// Bookmark rows do not use the memo line, so it takes no space.
			holder.memo.setVisibility(View.GONE);
			holder.leftThumbnail.setVisibility(View.GONE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		} else if(listType == NavItemType.THUMBNAIL) {
			SpanRecord tpack;
			// Set if either page shown in the row has visible set, and it turns the row background
			// cyan below.
			boolean cropped = false;
			if(layout.pageMode == PageMode.DUAL) {

				// Converts a spread row to its page indices. For row 2 that is left 3 and right 4.
				int leftInde = getLeftPageIndex(position);
				int rightInde = leftInde + 1;

				Bitmap leftBmp = null;
				Bitmap rightBmp = null;

				// The left page is missing on row 0, where the index is -1, so leftBmp stays null
				// there.
				if(leftInde >= 0) {
					tpack = (SpanRecord) getItem(leftInde);
					leftBmp = imageLoader.getThumbnail(tpack.start);
					if(tpack.visible) cropped = true;
				}

				// The right page is missing on the last row when the spreads come out odd.
				if(rightInde < items.size()) {
					tpack = (SpanRecord) getItem(rightInde);
					rightBmp = imageLoader.getThumbnail(tpack.start);
					if(tpack.visible) cropped = true;
				}

				// Passing a null bitmap clears any image left in a recycled row.
				holder.leftThumbnail.setImageBitmap(leftBmp);
				holder.rightThumbnail.setImageBitmap(rightBmp);

				// The title is blanked first, then set if any bookmark falls on either page. A
				// bookmark's endOffset minus one is compared with item indices, so endOffset 3
				// matches index 2 and labels row 1 (pages 1 and 2).
				if(bookmarks != null) {
					holder.title.setText("");
					for(int i=0; i<bookmarks.size(); i++) {
						BookmarkRecord r = (BookmarkRecord) bookmarks.get(i);
						int tPos = r.endOffset - 1;
						if(tPos == leftInde || tPos == rightInde) {
							holder.title.setText("[BOOKMARK Page]");
							break;
						}
					}
				} 

				holder.title.setVisibility(View.VISIBLE);
				holder.leftThumbnail.setVisibility(View.VISIBLE);
				holder.rightThumbnail.setVisibility(View.VISIBLE);
				holder.centerPoint.setVisibility(View.VISIBLE);
			} else if(layout.pageMode == PageMode.SINGLE) {
				tpack = (SpanRecord) getItem(position);
				if(tpack.visible) cropped = true;
				Bitmap leftBmp = imageLoader.getThumbnail(tpack.start);
				holder.leftThumbnail.setImageBitmap(leftBmp);
				if(bookmarks != null) {
					holder.title.setText("");
					for(int i=0; i<bookmarks.size(); i++) {
						BookmarkRecord r = (BookmarkRecord) bookmarks.get(i);
						int tPos = r.endOffset - 1;
						if(tPos == position) {
							holder.title.setText("[BOOKMARK Page]");
							break;
						}
					}
				}
				
				holder.title.setVisibility(View.VISIBLE);
				holder.leftThumbnail.setVisibility(View.VISIBLE);
				holder.rightThumbnail.setVisibility(View.GONE);
				holder.centerPoint.setVisibility(View.GONE);
			}

			// Cyan shows that a page in the row has visible set; a pageMode other than DUAL or
			// SINGLE leaves it transparent.
			if(cropped) {
				holder.contents.setBackgroundColor(Color.CYAN);
			} else {
				holder.contents.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.page.setVisibility(View.GONE);
			holder.date.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.memo.setVisibility(View.GONE);
		} else if(listType == NavItemType.IMAGE) {
			NoteRecord tpack = (NoteRecord) getItem(position);
			holder.contents.setBackgroundColor(Color.TRANSPARENT);

			// Fetches the image through the loader by the note's start offset, for each bind.
			Bitmap image = this.imageLoader.getPageImage(tpack.startOffset);

			holder.title.setText(tpack.startText);
			holder.page.setText("" + tpack.endOffset);
			holder.memo.setText(tpack.endText);
			holder.leftThumbnail.setImageBitmap(image);

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.memo.setVisibility(View.VISIBLE);
			holder.leftThumbnail.setVisibility(View.VISIBLE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		} else if(listType == NavItemType.TABLE) {
			// Table rows map the text to the title, end to the page, endText to content and label
			// to the memo line.
			TextRecord tpack = (TextRecord) getItem(position);
			holder.contents.setBackgroundColor(Color.TRANSPARENT);

			holder.title.setText(tpack.text);
			holder.page.setText("" + tpack.end);
			holder.content.setText(tpack.endText);
			holder.memo.setText(tpack.label);

			holder.title.setVisibility(View.VISIBLE);
			holder.page.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			holder.memo.setVisibility(View.VISIBLE);
			holder.leftThumbnail.setVisibility(View.GONE);
			holder.rightThumbnail.setVisibility(View.GONE);
			holder.centerPoint.setVisibility(View.GONE);
		}

		return convertView;
	}
}
