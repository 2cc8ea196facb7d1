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
    
    /**
     * Only the three actions below are handled; any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Rebuilds both lists. Each is cleared, refilled, flagged as changed and then has its
        // adapter notified, in that order, before the dialogs are dismissed.
        if (action.equals("fixed_page")) {
            tocList.resetToc();
            tocList.pageItems.clear();
            tocList.tocBuilder.fill(tocList.pageItems, tocList.spineIndex, tocList.tocKind);
            tocList.pageListChanged = true;
            // tocKind 2 pairs with pageAdapter and 1 with tocAdapter; any other value notifies
            // neither.
            if (tocList.tocKind == 2) {
                tocList.pageAdapter.notifyDataSetChanged();
            } else if (tocList.tocKind == 1) {
                tocList.tocAdapter.notifyDataSetChanged();
            }
            
            tocList.tocItems.clear();
            tocList.tocBuilder.fillToc(tocList.tocItems, tocList.spineIndex, tocList.level, tocList.depth);
            tocList.tocListChanged = true;
            tocList.listAdapter.notifyDataSetChanged();
            
            tocList.dismissDialogs();
        } else if (action.equals("fixed_toc_finish")) {
            tocList.dismissDialogs();
            tocList.finishToc();
        } else if (action.equals("fixed_toc_change")) {
            // A missing extra counts as kind 2.
            int tocKind = intent.getIntExtra("fixed_toc_kind", 2);
            if (tocKind == 1) {
                tocList.setActiveButton(R.id.toc_btn);
                tocList.showPageToc();
            } else if (tocKind == 2) {
                tocList.setActiveButton(R.id.toc_shelf_btn);
                tocList.showShelfToc();
            }
        }
    }
}
