/*
 * Shows an OPDS catalog feed as a scrolling list and loads neighbouring pages when the user
 * reaches either end. setFeed builds entries from the feed, putting a navigation placeholder at
 * index 0 for a previous link and at the end for a next link, and stores their indexes in
 * prevPosition and nextPosition, or -1 when a link is absent. onScroll starts a load when a
 * placeholder comes into view. The loader is given pendingEntries and the LoadResultHandler, which
 * merges the results in and clears loading. Each row loads its thumbnail through the image loader,
 * and cached bitmaps are recycled when a different feed is set.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.opds.download.OpdsImageLoader;
import com.calrovio.epub.opds.download.OpdsLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.opds.LinkRel;
import com.calrovio.opds.feed.Feed;
import com.calrovio.opds.feed.FeedEntry;
import com.calrovio.opds.feed.FeedLink;
import com.calrovio.opds.feed.FeedLinkRef;
import com.calrovio.opds.types.FeedMimeType;
import com.calrovio.opds.types.RelType;

import java.util.ArrayList;
import java.util.Iterator;

public class OpdsCatalogAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	OpdsCatalogAdapter self = null;
	/**
	 * Set from the context in the constructor; LoadResultHandler calls it to scroll after entries
	 * are added at the start.
	 */
	CatalogHost host;
	
	private Handler prependHandler;
	private Handler appendHandler;
	
	private LayoutInflater inflater;
	
	OpdsLoader loader;
	private OpdsImageLoader imageLoader;
	private DatabaseHelper callback;
	private FeedLink currentFeed = null;
	
	/**
	 * True from loadPrevious or loadNext until LoadResultHandler handles the result; while it is
	 * set, onScroll starts nothing.
	 */
	boolean loading = false;
	
	ArrayList pendingEntries = new ArrayList();
	
	/**
	 * Index of the previous-link placeholder, which is 0, or -1 when there is none.
	 */
	int prevPosition = 0;
	/**
	 * Index of the next-link placeholder, which is the last index, or -1 when there is none.
	 */
	int nextPosition = 0;
	
	ArrayList entries = new ArrayList();
	
	public OpdsCatalogAdapter(Context context, FeedLink feed) {
		self = this;
		// The handlers are created first because each loader below receives one in its
		// constructor.
		appendHandler = new LoaderHandler(this);
		prependHandler = new LoadResultHandler(this);
		
		// A context that does not implement CatalogHost makes construction fail with
		// ClassCastException.
		if (context instanceof CatalogHost) {
			this.host = (CatalogHost) context;
		} else {
			throw new ClassCastException("Context must implement " + CatalogHost.class.getSimpleName());
		}

		// Passing false builds the initial list without calling notifyDataSetChanged.
		setFeed(feed, false);		
		inflater = LayoutInflater.from(context);
		loader = new OpdsLoader(prependHandler);
		imageLoader = new OpdsImageLoader(context, appendHandler);
	}
	
	/**
	 * Only PREVIOUS and NEXT relations become placeholder items; a null link or any other relation
	 * gives null.
	 */
	private ContentItem makeLink(String parentId, FeedLinkRef link) {
		ContentItem result = null;
		
		if (link != null) {
			LinkRel rel = link.getRel();
			if (rel == RelType.PREVIOUS || rel == RelType.NEXT) {
				result = new ContentItem(parentId, link.getHref(), link.getType(), rel);
			}
		} 
		
		return result;
	}
	
	/**
	 * Recycles each cached thumbnail bitmap before dropping the entries.
	 */
	private void recycleEntries() {
		Iterator itr = entries.iterator();
		while (itr.hasNext()) {
			ContentItem entry = (ContentItem) itr.next();
			if (entry.thumbnail != null) {
				entry.thumbnail.recycle();
				entry.thumbnail = null;
			}
		}
		
		entries.clear();
	}
	
	private void loadPrevious() {
		// The placeholder at index 0 is passed to the loader, and the results go into
		// pendingEntries.
		ContentItem entry = (ContentItem) entries.get(0);
		loader.load(entry, pendingEntries);
		
		loading = true;
	}
	
	private void loadNext() {
		int size = entries.size();
		// The last entry, the next-link placeholder, is passed to the loader.
		ContentItem entry = (ContentItem) entries.get(size - 1);
		loader.load(entry, pendingEntries);
		
		loading = true;
	}
	
	public void setFeed(FeedLink feedLink, boolean dbCall) {
		// A null link or non-Feed content takes the else branch, which empties the list and
		// disables both loads.
		if (feedLink != null && feedLink.content instanceof Feed) {
			Feed feed = (Feed) feedLink.content;
			ArrayList items = feed.entries;
			// Both start at 0 and are set to -1 below when the matching link is absent.
			prevPosition = 0;
			nextPosition = 0;
			
			// No current feed or a different feed id rebuilds the list from scratch; the same id
			// rebuilds it while keeping thumbnails already loaded.
			if ((currentFeed == null) || (currentFeed != null && !currentFeed.id.equals(feedLink.id))) {
			
				// Another feed is being shown, remove the old thumbnails.
				recycleEntries();
				
				// hold before-link if this exists
				ContentItem prevEntry = makeLink(feedLink.id, feed.getPreviousLink());
				if (prevEntry != null) {
					entries.add(prevEntry);
				} else {
					prevPosition = -1;
				}
							
				Iterator itr = items.iterator();
				while (itr.hasNext()) {
					FeedEntry entry = (FeedEntry) itr.next();
					ContentItem item = new ContentItem(feedLink.id, entry);
					entries.add(item);
				}
				
				// hold next-link if this exists
				ContentItem nextEntry = makeLink(feedLink.id, feed.getNextLink());
				if (nextEntry != null) {
					entries.add(nextEntry);
				} else {
					nextPosition = -1;
				}
			}
			else {
				// The new list is built separately because the matching loop below still reads the
				// old entries.
				ArrayList list = new ArrayList();
								
				// hold before-link if this exists
				ContentItem prevEntry = makeLink(feedLink.id, feed.getPreviousLink());
				if (prevEntry != null) {
					list.add(prevEntry);
				} else {
					prevPosition = -1;
				}
				
				Iterator itr = items.iterator();
				while (itr.hasNext()) {
					FeedEntry entry = (FeedEntry) itr.next();
					ContentItem item = new ContentItem(feedLink.id, entry);
					
					// keep thumbnails already loaded for the same image
					Iterator itr2 = entries.iterator();
					while (itr2.hasNext()) {
						ContentItem oldItem = (ContentItem) itr2.next();
						// Compares against every old item by URL; when several match, the bitmap
						// of the last match is kept.
						if (item.thumbnailUrl.equals(oldItem.thumbnailUrl)) {
							item.thumbnail = oldItem.thumbnail;
						}
					}
					
					list.add(item);
				}

				// hold next-link if this exists
				ContentItem nextEntry = makeLink(feedLink.id, feed.getNextLink());
				if (nextEntry != null) {
					list.add(nextEntry);
				} else {
					nextPosition = -1;
				}
								
				entries.clear();
				entries.addAll(list);
			}
			
			int size = entries.size();
			currentFeed = feedLink;
			
			// With a previous link, 20 entries and a next link, size is 22, so prevPosition is 0
			// and nextPosition is 21.
			if (size > 0) {
				if (prevPosition != -1) prevPosition = 0;
				if (nextPosition != -1) nextPosition = (size - 1);
			} else {
				// An empty list has no placeholders to watch.
				prevPosition = -1;
				nextPosition = -1;
			}
			
		} else {
			// No feed content, remove the old thumbnails.
			recycleEntries();
			prevPosition = -1;
			nextPosition = -1;
		}
		
		// Only callers that pass true trigger a redraw.
		if (dbCall) {
			notifyDataSetChanged();
		}
	}	
	
	public void setCallback(DatabaseHelper callback) {
		this.callback = callback;
	}	
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentItem entry = (ContentItem) entries.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_opds_catalog_entry_list, null);
			final OpdsEntryHolder holder = new OpdsEntryHolder(this);
			holder.subsectionIcon = (ImageView) convertView.findViewById(R.id.icon_subsection);
			holder.thumbnailFrame = (FrameLayout) convertView.findViewById(R.id.thumbnail_frame);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView) convertView.findViewById(R.id.entry_title);
			holder.authors = (TextView) convertView.findViewById(R.id.entry_authors);
			holder.summary = (TextView) convertView.findViewById(R.id.entry_summary);
			holder.contents = (LinearLayout) convertView.findViewById(R.id.list_contents);
			holder.loadingProgress = (LinearLayout) convertView.findViewById(R.id.entry_loading_progress);
			convertView.setTag(holder);
		}

		final OpdsEntryHolder holder = (OpdsEntryHolder) convertView.getTag();
		
		// A placeholder row shows only the loading progress and is made focusable; content rows
		// hide the progress.
		if (entry.isNavigationItem) {
			holder.contents.setVisibility(View.GONE);
			holder.loadingProgress.setVisibility(View.VISIBLE);
			convertView.setFocusable(true);
		} else {
			holder.contents.setVisibility(View.VISIBLE);
			holder.loadingProgress.setVisibility(View.GONE);
			convertView.setFocusable(false);
			
			// A row counts as a folder when its body is non-empty and its source type is not
			// ENTRY.
			boolean isFolder = (!entry.body.isEmpty()) && (entry.mimeSource != FeedMimeType.ENTRY);
			
			holder.title.setText(Html.fromHtml(entry.title));
			holder.authors.setText(Html.fromHtml(entry.authors));
			holder.summary.setText(Html.fromHtml(entry.summary));
			
			if (isFolder) {
				holder.authors.setVisibility(View.GONE);
				// A folder with no bitmap and an empty thumbnail URL shows the subsection icon and
				// loads nothing.
				if (entry.thumbnail == null && entry.thumbnailUrl.isEmpty()) {
					holder.subsectionIcon.setVisibility(View.VISIBLE);
					holder.thumbnailFrame.setVisibility(View.GONE);
				} else {
					holder.subsectionIcon.setVisibility(View.GONE);
					holder.thumbnailFrame.setVisibility(View.VISIBLE);
					imageLoader.loadThumbnail(entry, holder.thumbnail, callback);
				}
			} else {
				holder.authors.setVisibility(View.VISIBLE);
				holder.thumbnailFrame.setVisibility(View.VISIBLE);
				holder.subsectionIcon.setVisibility(View.GONE);
				imageLoader.loadThumbnail(entry, holder.thumbnail, callback);
			}
		}
		
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible index: first 15 with 7 visible gives 22.
		final int lastVisibleItem = firstVisibleItem + visibleItemCount;
		
		if (!loading) {
			// A placeholder index between first and last starts a load; with nextPosition 21 and
			// the range 15 to 22, loadNext runs.
			if (prevPosition != -1 && firstVisibleItem <= prevPosition && lastVisibleItem >= prevPosition) {
				loadPrevious();
			}
	
			if (nextPosition != -1 && firstVisibleItem <= nextPosition && lastVisibleItem >= nextPosition) {
				loadNext();
			}
		}		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
