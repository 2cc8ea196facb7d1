/*
 * Merges a page of catalog entries fetched by the loader into the adapter's list, on the handler's
 * thread, putting the fetched entries where the navigation placeholder stood at the start or the
 * end. It then moves prevPosition and nextPosition to the new placeholders, or to -1 when none
 * remain, and refreshes the list. pendingEntries is cleared and loading is reset after each
 * message, so onScroll can start the next load.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.ContentItem;

class LoadResultHandler extends Handler {
	final OpdsCatalogAdapter adapter;
	
	LoadResultHandler(OpdsCatalogAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// previous entries loaded
			case 1369: {
				int visibleStartPosition = 0;
				
				// Index 0 is the previous-link placeholder that started this load; the pending
				// entries take its place. With prevPosition 0 and 10 fetched entries, the list
				// scrolls to 9.
				adapter.entries.remove(0);
				adapter.entries.addAll(0, adapter.pendingEntries);
				visibleStartPosition = adapter.prevPosition + adapter.pendingEntries.size() - 1;
		
				int size = adapter.entries.size();			
				ContentItem entry = (ContentItem) adapter.pendingEntries.get(0);
				
				if (entry.isNavigationItem) {
					adapter.prevPosition = 0;
				} else {
					adapter.prevPosition = -1;
				}
				
				if (adapter.nextPosition != -1) {
					adapter.nextPosition = (size - 1);
				}
				
				adapter.loader.finish();
				adapter.notifyDataSetChanged();
				
				adapter.host.scrollTo(visibleStartPosition);
				
				break;
			}
	
			// next entries loaded
			case 9631: {
				int size = adapter.entries.size();
				// The last entry is the next-link placeholder; the fetched entries are inserted
				// where it was.
				int removingPos = size - 1;
				
				adapter.entries.remove(removingPos);
				adapter.entries.addAll(removingPos, adapter.pendingEntries);
				size = adapter.entries.size();
				
				if (adapter.prevPosition != -1) {
					adapter.prevPosition = 0;
				}
				
				int pendingSize = adapter.pendingEntries.size();
				if (pendingSize <= 0) {
					adapter.nextPosition = -1;
				} else {
					ContentItem entry = (ContentItem) adapter.pendingEntries.get(pendingSize - 1);
					
					if (entry.isNavigationItem) {
						if (pendingSize == 1) {
							adapter.entries.remove(entry);
							adapter.nextPosition = -1;
						} else {
							adapter.nextPosition = (size - 1);
						}
					} else {
						adapter.nextPosition = -1;
					}
				}
				
				adapter.notifyDataSetChanged();			
				adapter.loader.finish();
				
				break;
			}
		}
		
		// Runs for every message, including codes that match neither case.
		adapter.pendingEntries.clear();
		adapter.loading = false;
	}	

}
