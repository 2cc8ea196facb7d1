/*
 * Binds each BookItem to a recycled list cell, showing its title, author and publisher, a reading
 * progress bar, download, cancel and select buttons, and a cover thumbnail. A new cell gets a
 * BookBuyViewHolder stored as its tag, along with click listeners that read the row position from
 * the tapped button's tag, which getView rewrites on each bind. Taps go back to the hosting
 * Context through ActionHost.onItemAction with group 1 and code 10, 20 or 30. The last row also
 * pads the screen with placeholder rows, and messages to the loader's handler trigger
 * notifyDataSetChanged.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ActionHost;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.store.cover.ThumbnailLoader;

import java.util.ArrayList;

public class BookBuyListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Package-private so the three listeners of this adapter can report taps. It is set by casting
	 * context, so the Context must implement ActionHost or construction throws ClassCastException.
	 */
	ActionHost actionCallback;
	
	private ArrayList items = new ArrayList();
	private DatabaseHelper listener;
	
	/**
	 * Read by DownloadClickListener: while this is true, taps on download buttons do nothing.
	 */
	public boolean downloading = false;
	
	public boolean selectionMode = false;
	public boolean selectAllMode = false;
	/**
	 * Page count that fills the whole reading bar; books with this many pages or more span the
	 * full width.
	 */
	private float pageScale = 500;
	
	private LayoutInflater inflater;
	
	public ThumbnailLoader coverLoader;
	/**
	 * RefreshHandler2 uses Handler's no-argument constructor, so it runs on the Looper of the
	 * thread that builds the adapter.
	 */
	private Handler refreshHandler = new RefreshHandler2(this);
	
	@SuppressWarnings("unchecked")
	public BookBuyListAdapter(Context context, ArrayList items) {
		this.context = context;
		this.actionCallback = (ActionHost)context;
		// The caller's list is kept, not copied, so later edits to it appear after
		// notifyDataSetChanged.
		this.items = items;
		inflater = LayoutInflater.from(context);
		coverLoader = new ThumbnailLoader(context, refreshHandler);
	}
	
	public void setListener(DatabaseHelper listener) {
		this.listener = listener;
	}
	
	public int getCount() {
		return items.size();
	}
	public Object getItem(int position) {
		return items.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		BookItem item = (BookItem)getItem(position);
		
		BookBuyViewHolder holder;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_book_buy_list, null);
			
			holder = new BookBuyViewHolder(this);
			
			holder.thumb = (ImageView)convertView.findViewById(R.id.bookthumb);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.authorPublisher = (TextView)convertView.findViewById(R.id.author_publisher);
			
			holder.readingBarArea = (FrameLayout)convertView.findViewById(R.id.reading_bar_area);
			holder.readingBarTotalPage = (LinearLayout)convertView.findViewById(R.id.reading_bar_total_page);
			holder.readingBarCurrentPage = (LinearLayout)convertView.findViewById(R.id.reading_bar_current_page);
			
			holder.downloadButton = (ImageView)convertView.findViewById(R.id.download_button);
			// Listeners are made once per inflated cell. Because they read the position from the
			// view's tag, a recycled cell reports its current row.
			holder.downloadButton.setOnClickListener(new DownloadClickListener(this, holder));
			holder.downloadCancelButton = (ImageView)convertView.findViewById(R.id.download_cancel_button);
			holder.downloadCancelButton.setOnClickListener(new CancelClickListener(this));
			holder.selectButton = (ImageView)convertView.findViewById(R.id.select_button);
			holder.selectButton.setOnClickListener(new SelectClickListener5(this));
			holder.downloadProgress = (LinearLayout)convertView.findViewById(R.id.download_progress);
			holder.listContents = (LinearLayout)convertView.findViewById(R.id.list_contents);
			holder.listviewFooter = (LinearLayout)convertView.findViewById(R.id.listview_footer);

			convertView.setTag(holder);

		} else {
			holder = (BookBuyViewHolder)convertView.getTag();
		}
		
		// Placeholder rows fill the listener.listRowCount rows of the screen not taken by items. setListener
		// must be called before the list draws, because listener is dereferenced here.
		int totalBooks = listener.listRowCount - items.size();
		
		// catalogEntry, downloaded, downloading and pending must be non-null, since equals is
		// called on them directly.
		String sBuyRequire = item.catalogEntry;
		boolean requireFullListView = false;
		if(item.itemType == 0 && sBuyRequire.equals("Y")) {
			requireFullListView = true;
		}
		// On the last row, a catalogEntry item of itemType 0 becomes one more placeholder. With listRowCount
		// 12 and 10 items, that gives 3 placeholders and hides the row's own contents.
		if(requireFullListView) totalBooks++;
		
		// Only the last item's cell hosts placeholders.
		if(totalBooks > 0 && position == items.size()-1) {
			
			// Clearing first keeps a rebound cell from stacking footers left over from its earlier
			// bind.
			holder.listviewFooter.removeAllViews();
			
			for(int i = 0; i < totalBooks; i++) {
				LinearLayout v = (LinearLayout)inflater.inflate(R.layout.item_cell_book_buy_list_footer, null);
				holder.listviewFooter.addView(v);
			}
			
			holder.listviewFooter.setVisibility(View.VISIBLE);
			if(requireFullListView) {
				holder.listContents.setVisibility(View.GONE);
				// Returning here skips the title, buttons and cover, so the cell shows
				// placeholders only.
				return convertView;
			} else {
				holder.listContents.setVisibility(View.VISIBLE);
			}
		} else {
			holder.listContents.setVisibility(View.VISIBLE);
			holder.listviewFooter.setVisibility(View.GONE);
			// A cell recycled from the last row would otherwise keep its placeholders.
			holder.listviewFooter.removeAllViews();
		}
		
		// For example, title "Poems" with count 3 shows "Poems (3)"; a count of 0 shows the bare
		// title.
		if(item.catalogEntry.equals("Y") && item.count > 0) {
			holder.title.setText(item.title + " (" + item.count + ")");
		} else {
			holder.title.setText(item.title);
		}
		
		if(item.catalogEntry.equals("Y")) {
			holder.authorPublisher.setVisibility(View.GONE);
		} else {
			String authorPublisher = "";
			// An author equal to the publisher prints once, a blank author leaves only the
			// publisher, and otherwise both are joined by two spaces.
			if(item.publisher.equals(item.author)) {
				authorPublisher = item.author;
			} else if(item.author.trim().equals("")) {
				authorPublisher = item.publisher;
			} else {
				authorPublisher = item.author + "  " + item.publisher;
			}
			holder.authorPublisher.setText(authorPublisher);
			holder.authorPublisher.setVisibility(View.VISIBLE);
		}
		
		if(item.downloaded.equals("Y")) {	// read progress
			int totalPage = item.nowTotalPage;
			int currentPage = item.nowPage;

			// A zero page total hides the bar and keeps the fraction below from dividing by zero.
			if(totalPage > 0) {
				// The width is the screen minus 2.5 dp of margin: a screenWidth of 1085 at density
				// 2 gives 1080 px.
				int totalWidth = listener.screenWidth - (int)(2.5f*context.getResources().getDisplayMetrics().density);	// margin : 1.25과 1.25
				// For example, 250 pages on 1080 px gives 1080 × 250/500 = 540 px.
				int readingWidth = (int)(totalWidth * ((float)totalPage/pageScale));
				
				if(readingWidth > totalWidth) readingWidth = totalWidth;
				
				// Page 100 of 250 on a 540 px bar fills 216 px.
				int currentWidth =  (int)(readingWidth * ((float)currentPage/totalPage));
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.readingBarTotalPage.getLayoutParams();
				lp.width = readingWidth;
				holder.readingBarTotalPage.setLayoutParams(lp);
				
				lp = (FrameLayout.LayoutParams)holder.readingBarCurrentPage.getLayoutParams();
				lp.width = currentWidth;
				holder.readingBarCurrentPage.setLayoutParams(lp);

				holder.readingBarArea.setVisibility(View.VISIBLE);
			} else {
				holder.readingBarArea.setVisibility(View.GONE);
			}
				
		} else {
			holder.readingBarArea.setVisibility(View.GONE);
		}
		
		if(item.downloading.equals("Y")) {
			holder.downloadCancelButton.setVisibility(View.VISIBLE);
			// CancelClickListener reports this tag as the position.
			holder.downloadCancelButton.setTag(position);
		} else {
			holder.downloadCancelButton.setVisibility(View.GONE);
		}
		
		if(item.pending.equals("Y")) {
			holder.downloadProgress.setVisibility(View.VISIBLE);
		} else {
			holder.downloadProgress.setVisibility(View.GONE);
		}
		
		
		// A downloaded item overrides the cancel and progress visibility set above, whatever its
		// downloading and pending flags say.
		if(item.downloaded.equals("Y")) {
			holder.downloadButton.setVisibility(View.GONE);
			holder.downloadCancelButton.setVisibility(View.GONE);
			holder.downloadProgress.setVisibility(View.GONE);
			
			if(selectionMode) {
				// In select-all mode only selectable items keep their own toggle.
				if(selectAllMode && item.selectable == 0) {
					holder.selectButton.setVisibility(View.GONE);
				} else {
					BookItem book = (BookItem)items.get(position);
					if(book.selected == 1) {
						holder.selectButton.setSelected(true);
					} else {
						holder.selectButton.setSelected(false);
					}
					holder.selectButton.setVisibility(View.VISIBLE);
					// SelectClickListener5 reads this tag as the row position.
					holder.selectButton.setTag(position);
				}
			}
			else {
				holder.selectButton.setVisibility(View.GONE);
			}
		} else {
			holder.selectButton.setVisibility(View.GONE);
			if(item.catalogEntry.equals("Y")) {
				holder.downloadButton.setVisibility(View.GONE);
			} else if(item.pending.equals("Y")) {
				holder.downloadButton.setVisibility(View.GONE);
			} else {
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setTag(position);
			}
		}
		
		// The cover is bound for every row that reaches this point, with listener passed through
		// to the loader.
		coverLoader.bindList(item, holder.thumb, listener);
		
		return convertView;
	}

	
}
