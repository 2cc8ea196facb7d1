/*
 * Reacts to broadcasts aimed at a FixedTocList by reloading its lists, closing it, or switching
 * its visible tab, all through the list's own fields and methods. The "fixed_page" action rebuilds
 * the shelf list and the table of contents from indexDao, sets each done flag and refreshes the
 * matching adapters, then dismisses dialogs.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovio.epub.reader.app.R;

/**
 * The reveiver to receive broadcast.
 */
class FixedTocBroadcastReceiver extends BroadcastReceiver
{
    final FixedTocList tocList;
    
    FixedTocBroadcastReceiver(FixedTocList tocList)
    {
        super();
        this.tocList = tocList;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals("fixed_page")) {
            tocList.recycleThumbnails();
            tocList.shelfItems.clear();
            tocList.indexDao.loadPageList(tocList.shelfItems, tocList.bookInfo, tocList.pageMode);
            tocList.shelfLoadDone = true;
            // Only pageMode 2 (shelfAdapter) and 1 (shelfGridAdapter) are refreshed; any other
            // mode reloads the items without notifying an adapter.
            if (tocList.pageMode == 2) {
                tocList.shelfAdapter.notifyDataSetChanged();
            } else if (tocList.pageMode == 1) {
                tocList.shelfGridAdapter.notifyDataSetChanged();
            }
            
            tocList.tocItems.clear();
            // findPageIndex receives the previous tocIndex, and its return value replaces it.
            tocList.tocIndex = tocList.indexDao.findPageIndex(tocList.tocItems, tocList.bookInfo, tocList.pageNumber, tocList.tocIndex);
            tocList.tocLoadDone = true;
            tocList.tocAdapter.notifyDataSetChanged();
            
            tocList.dismissDialogs();
        } else if (action.equals("fixed_toc_finish")) {
            tocList.dismissDialogs();
            tocList.cancelAndFinish();
        } else if (action.equals("fixed_toc_change")) {
            // A missing extra defaults to 2, the shelf tab; kinds other than 1 and 2 change
            // nothing.
            int tocKind = intent.getIntExtra("fixed_toc_kind", 2);
            if (tocKind == 1) {
                tocList.updateTabSelection(R.id.toc_btn);
                tocList.showTocPanel();
            } else if (tocKind == 2) {
                tocList.updateTabSelection(R.id.toc_shelf_btn);
                tocList.showShelfPanel();
            }
        }
    }
}
