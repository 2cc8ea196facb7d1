/*
 * Shows books as shelf rows of up to six cover cells. rebuildRows packs the flat book list into
 * LayoutSettings rows by the column count from DatabaseHelper, and getView binds each row: cells
 * past the column count are removed, unfilled cells of the last row are hidden, the rest get
 * title, download controls, selection mark and cover, and the last row adds empty shelf footers. A
 * book's flat index is recomputed as row × columns + cell, so rebuildRows must follow any change
 * to the books or columns. Cover images come from a ThumbnailLoader whose messages redraw the
 * whole list.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ActionHost;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.model.LayoutSettings;
import com.calrovio.epub.store.cover.ThumbnailLoader;

import java.util.ArrayList;

/**
 * Row adapter for the thumbnail shelf. The books are grouped into rows (LayoutSettings) of
 * columnCount cells; each cell has its own click listeners, which report the row position and the
 * cell index to the ActionHost. Each row keeps a ThumbHolder in the view's tag.
 */
public class BookThumbAdapter extends BaseAdapter {
	
	/** Most cells a row can hold */
	static final int MAX_CELLS = 6;
	
	/**
	 * Entry i must match cell i of getCell, setCell and the listener arrays; the array length is
	 * MAX_CELLS.
	 */
	private static final int[] CELL_IDS = { R.id.thumb_cell_0, R.id.thumb_cell_1, R.id.thumb_cell_2,
			R.id.thumb_cell_3, R.id.thumb_cell_4, R.id.thumb_cell_5 };
	
	private Context context;
	ActionHost listener;
	
	private ArrayList<BookItem> books;
	/**
	 * Changed only by rebuildRows; until then it reflects the books and column count of the last
	 * rebuild.
	 */
	private ArrayList<LayoutSettings> rows = new ArrayList<LayoutSettings>();
	private DatabaseHelper layoutInfo;
	
	public boolean downloading = false;
	
	/**
	 * Both flags affect only downloaded books, in bindCell.
	 */
	public boolean selectionMode = false;
	public boolean selectAllMode = false;
	
	private LayoutInflater inflater;
	
	public ThumbnailLoader coverLoader;
	/**
	 * The cover loader posts to this handler, and any message refreshes the whole shelf.
	 */
	private Handler refreshHandler = new RefreshHandler(this);
	
	public BookThumbAdapter(Context context, ArrayList<BookItem> books) {
		this.context = context;
		// The context must implement ActionHost, or construction throws ClassCastException.
		this.listener = (ActionHost)context;
		this.books = books;
		inflater = LayoutInflater.from(context);
		coverLoader = new ThumbnailLoader(context, refreshHandler);
	}
	
	/**
	 * Sets the shelf metrics; rebuildRows must follow when the column count changed.
	 */
	public void setLayoutInfo(DatabaseHelper layoutInfo) {
		this.layoutInfo = layoutInfo;
	}
	
	private int columnCount() {
		// Example: no metrics or a count of 0 gives 1 column; a count of 8 is capped to 6.
		if (layoutInfo == null || layoutInfo.columnCount < 1) {
			return 1;
		}
		return Math.min(layoutInfo.columnCount, MAX_CELLS);
	}
	
	/**
	 * Groups the books into rows of columnCount cells. Call it after the books or the layout
	 * changed, before notifyDataSetChanged.
	 */
	public void rebuildRows() {
		int columns = columnCount();
		rows.clear();
		// Example: 7 books in 3 columns give rows starting at books 0, 3 and 6, the last holding
		// one book; no books give no rows.
		for (int i = 0; i < books.size(); i += columns) {
			LayoutSettings row = new LayoutSettings();
			for (int cell = 0; cell < columns && i + cell < books.size(); cell++) {
				setCell(row, cell, books.get(i + cell));
			}
			rows.add(row);
		}
	}
	
	/**
	 * Index in books of the cell at (row, cell).
	 */
	public int findItemIndex(int row, int cell) {
		// Uses the current column count, so between a column change in setLayoutInfo and
		// rebuildRows the index may name a different book than the row shows. Example: row 2, cell
		// 1 in 3 columns is book 7.
		return row * columnCount() + cell;
	}
	
	/**
	 * Sets the download flags of the book at index and redraws the shelf.
	 */
	public void updateItemState(int index, String downloaded, String downloading, String pending) {
		// An out-of-range index changes nothing but still redraws.
		if (index >= 0 && index < books.size()) {
			BookItem book = books.get(index);
			book.downloaded = downloaded;
			book.downloading = downloading;
			book.pending = pending;
		}
		// No rebuild is needed, since the rows hold the same BookItem objects whose flags were
		// just set.
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the download flags of the book in cell of row and redraws the shelf.
	 */
	public void updateItemState(int row, int cell, String downloaded, String downloading, String pending) {
		updateItemState(findItemIndex(row, cell), downloaded, downloading, pending);
	}
	
	public int getCount() {
		// The list has one item per shelf row, not per book.
		return rows.size();
	}
	public Object getItem(int position) {
		return rows.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	/** The book of a cell; the cells of a row are in the order of the listeners' cell index. */
	private static BookItem getCell(LayoutSettings row, int cell) {
		switch (cell) {
			case 0: return row.fileName;
			case 1: return row.coverPath;
			case 2: return row.shareText;
			case 3: return row.tagName;
			case 4: return row.downloadUrl;
			// Every index from 5 upward maps to deletePath, so cell must stay below MAX_CELLS.
			default: return row.deletePath;
		}
	}
	
	private static void setCell(LayoutSettings row, int cell, BookItem book) {
		switch (cell) {
			case 0: row.fileName = book; break;
			case 1: row.coverPath = book; break;
			case 2: row.shareText = book; break;
			case 3: row.tagName = book; break;
			case 4: row.downloadUrl = book; break;
			default: row.deletePath = book; break;
		}
	}
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		LayoutSettings row = (LayoutSettings)getItem(position);
		
		ThumbHolder holder;
		
		// A new row looks up and wires its cells once; a recycled row reuses its holder and
		// listeners.
		if(convertView == null) {
			// Listeners are set only here and read the row position from the view's tag, so
			// every bind must set the tags again.
			convertView = inflater.inflate(R.layout.item_cell_book_thumb_list, null);
			
			holder = new ThumbHolder(this);
			holder.shelfContents = (LinearLayout)convertView.findViewById(R.id.shelf_contents);
			holder.shelfFooter = (LinearLayout)convertView.findViewById(R.id.shelf_footer);
			
			// All six cells are wired even when fewer columns are used, so a recycled row still
			// works after the column count grows.
			for(int cell = 0; cell < MAX_CELLS; cell++) {
				LinearLayout cellView = (LinearLayout)convertView.findViewById(CELL_IDS[cell]);
				holder.cells[cell] = cellView;
				holder.spaces[cell] = (LinearLayout)cellView.findViewById(R.id.thumb_space);
				holder.frames[cell] = (ImageView)cellView.findViewById(R.id.thumb_frame);
				holder.covers[cell] = (ImageView)cellView.findViewById(R.id.thumb_cover);
				holder.titles[cell] = (TextView)cellView.findViewById(R.id.thumb_title);
				holder.selectButtons[cell] = (ImageView)cellView.findViewById(R.id.thumb_select_button);
				
				View button = cellView.findViewById(R.id.thumb_download_button);
				View cancel = cellView.findViewById(R.id.thumb_download_cancel_button);
				View progress = cellView.findViewById(R.id.thumb_download_progress);
				switch(cell) {
					case 0: holder.readButton = button; holder.readCancel = cancel; holder.readProgress = progress; break;
					case 1: holder.shareButton = button; holder.shareCancel = cancel; holder.shareProgress = progress; break;
					case 2: holder.actionButton = button; holder.cancelButton = cancel; holder.progressView = progress; break;
					case 3: holder.tagButton = button; holder.tagCancelButton = cancel; holder.tagProgress = progress; break;
					case 4: holder.downloadButton = button; holder.downloadCancel = cancel; holder.downloadProgress = progress; break;
					default: holder.deleteButton = button; holder.deleteCancel = cancel; holder.deleteProgress = progress; break;
				}
			}
			
			// One listener per cell and action: 100 download, 200 cancel, 300 tap, 400 long
			// press, 500 select.
			View.OnClickListener[] downloadListeners = { new SelectClickListener3(this, holder),
					new SelectClickListener4(this, holder), new ItemSwipeClickListener(this, holder),
					new TagSwipeClickListener(this, holder), new SelectClickListener(this, holder),
					new SelectClickListener2(this, holder) };
			View.OnClickListener[] cancelListeners = { new ViewClickListener8(this),
					new ViewClickListener11(this), new DeleteActionClickListener(this),
					new TagDeleteClickListener(this), new ViewClickListener3(this),
					new ViewClickListener6(this) };
			View.OnClickListener[] tapListeners = { new ShortActionClickListener(this),
					new ViewClickListener10(this), new ShareActionClickListener(this),
					new TagActionClickListener(this), new ViewClickListener2(this),
					new ViewClickListener5(this) };
			View.OnLongClickListener[] longClickListeners = { new RenameActionLongClickListener(this),
					new ViewLongClickListener3(this), new ShareActionLongClickListener(this),
					new TagActionLongClickListener(this), new ViewLongClickListener(this),
					new ViewLongClickListener2(this) };
			View.OnClickListener[] selectListeners = { new ViewClickListener9(this),
					new PlayActionClickListener(this), new ExportActionClickListener(this),
					new ViewClickListener(this), new ViewClickListener4(this),
					new ViewClickListener7(this) };
			// Listeners are tied to cell slots by array position, so reordering an array changes
			// which cell's action a listener serves.
			for(int cell = 0; cell < MAX_CELLS; cell++) {
				holder.button(cell).setOnClickListener(downloadListeners[cell]);
				holder.cancel(cell).setOnClickListener(cancelListeners[cell]);
				holder.covers[cell].setOnClickListener(tapListeners[cell]);
				holder.covers[cell].setOnLongClickListener(longClickListeners[cell]);
				holder.selectButtons[cell].setOnClickListener(selectListeners[cell]);
			}
			
			convertView.setTag(holder);

		} else {
			holder = (ThumbHolder)convertView.getTag();
		}
		
		int columns = columnCount();
		
		// Without metrics the row keeps its inflated padding and cell sizes.
		if(layoutInfo != null) {
			holder.shelfContents.setPadding(layoutInfo.leftGap, 0, layoutInfo.rightGap, 0);
		}
		
		for(int cell = 0; cell < MAX_CELLS; cell++) {
			LinearLayout cellView = holder.cells[cell];
			if(cell >= columns) {
				// GONE, so cells beyond the column count take no width in the row.
				cellView.setVisibility(View.GONE);
				continue;
			}
			
			if(layoutInfo != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cellView.getLayoutParams();
				lp.width = layoutInfo.thumbShadowWidth;
				// The first cell has no left margin, so a row of n cells spans n ×
				// thumbShadowWidth plus (n-1) gaps between the paddings.
				lp.leftMargin = (cell == 0) ? 0 : layoutInfo.gap;
				cellView.setLayoutParams(lp);
			}
			
			// The last row may have fewer books than columns; its empty cells keep their place.
			if(findItemIndex(position, cell) >= books.size()) {
				cellView.setVisibility(View.INVISIBLE);
				continue;
			}
			cellView.setVisibility(View.VISIBLE);
			bindCell(holder, cell, getCell(row, cell), position);
		}
		
		// Empty shelf rows fill the screen below the last row of books.
		int emptyRows = (layoutInfo == null) ? 0 : layoutInfo.thumbRowCount - rows.size();
		// Cleared on every bind, so a recycled row never keeps footers from when it was the last
		// row.
		holder.shelfFooter.removeAllViews();
		// Example: thumbRowCount 5 and 2 book rows add 3 footer rows under row 1 only; with 5 or
		// more book rows none are added.
		if(emptyRows > 0 && position == rows.size()-1) {
			for(int i = 0; i < emptyRows; i++) {
				LinearLayout v = (LinearLayout)inflater.inflate(R.layout.item_cell_book_thumb_list_footer, null);
				holder.shelfFooter.addView(v);
			}
			holder.shelfFooter.setVisibility(View.VISIBLE);
		} else {
			holder.shelfFooter.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Binds one book to its cell: title, download controls, selection and cover. The same rules as
	 * the list rows of BookBuyListAdapter apply.
	 */
	private void bindCell(ThumbHolder holder, int cell, BookItem book, int position) {
		View button = holder.button(cell);
		View cancel = holder.cancel(cell);
		View progress = holder.progress(cell);
		ImageView selectButton = holder.selectButtons[cell];
		
		// Every listener of the cell reads the row position from its view's tag.
		button.setTag(position);
		cancel.setTag(position);
		progress.setTag(position);
		holder.covers[cell].setTag(position);
		selectButton.setTag(position);
		
		// catalogEntry must be non-null; e.g. a catalog entry titled Poems with count 4 shows
		// "Poems (4)", while count 0 shows the title alone.
		if(book.catalogEntry.equals("Y") && book.count > 0) {
			holder.titles[cell].setText(book.title + " (" + book.count + ")");
		} else {
			holder.titles[cell].setText(book.title);
		}
		
		// The downloading, pending and downloaded flags are compared with "Y" and must not be
		// null.
		if(book.downloading.equals("Y")) {
			cancel.setVisibility(View.VISIBLE);
		} else {
			cancel.setVisibility(View.GONE);
		}
		
		if(book.pending.equals("Y")) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		
		// Downloaded books hide all download controls and may be selected.
		if(book.downloaded.equals("Y")) {
			button.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			
			if(selectionMode) {
				// Under selectAllMode a book with selectable 0 shows no mark; otherwise the mark
				// shows, selected when selected is 1.
				if(selectAllMode && book.selectable == 0) {
					selectButton.setVisibility(View.GONE);
				} else {
					selectButton.setSelected(book.selected == 1);
					selectButton.setVisibility(View.VISIBLE);
				}
			} else {
				selectButton.setVisibility(View.GONE);
			}
		} else {
			selectButton.setVisibility(View.GONE);
			// A catalog entry or a pending download shows no download button, though the cancel
			// button still shows while downloading is "Y".
			if(book.catalogEntry.equals("Y") || book.pending.equals("Y")) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}
		
		// The cover is bound on every call so a recycled ImageView gets this book's cover.
		coverLoader.bindThumb(book, holder.covers[cell], holder.frames[cell], holder.spaces[cell], layoutInfo);
	}
}
