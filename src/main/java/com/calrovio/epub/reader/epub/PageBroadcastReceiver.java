/*
 * Broadcast receiver that reacts to reader events according to the intent action. The "page"
 * action recounts pages in each web view that has spine items, then refreshes the active view, the
 * spine list and the seek progress. The search and authoring actions hand their extras to the
 * page's event handler or command dispatcher. The pagination actions only notify the connection
 * syncer. Every syncer call is made only when sync is enabled, night mode is on and a syncer is
 * registered.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.model.SpineItem;

class PageBroadcastReceiver extends BroadcastReceiver {
    private final ReflowBookScrollPage page;

    PageBroadcastReceiver(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("page")) {
            if (page.leftWebView.getSpineSize() > 0) {
                page.leftWebView.updatePageCount();
            }

            if (page.centerWebView.getSpineSize() > 0) {
                page.centerWebView.updatePageCount();
            }

            if (page.rightWebView.getSpineSize() > 0) {
                page.rightWebView.updatePageCount();
            }

            // The active view's page message, dirty marking, spine list, seek bar and page refresh
            // are updated in this order after the counts are recomputed.
            page.getActiveWebView().showPageMessage(1);
            page.markPagesDirty();
            page.loadSpineList(page.getActiveWebView().getSpineSettings());
            page.updateSeekProgress();
            page.getActiveWebView().refreshPage();

            if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                if (SyncRegistry.connectionSyncer != null) {
                    // The book-wide page is the current spine's distancePage plus the page within
                    // that spine; e.g. a spine starting at page 40 with current page 3 gives 43.
                    int bookPage = ((SpineItem) page.getActiveWebView().pageList.get(page.getActiveWebView().pageState2.spineIndex)).distancePage
                            + page.getActiveWebView().pageState2.page;
                    int totalBookPage = page.getActiveWebView().getBookTotalPage();
                    int localSpinePage = page.getActiveWebView().getSpinePage();
                    int totalSpinePage = page.getActiveWebView().getSpineTotalPage();
                    SyncRegistry.connectionSyncer.onZoomRegion(page.searchText.toString(), bookPage, totalBookPage, localSpinePage, totalSpinePage);
                }
            }

        } else if (action.equals("start_text_search")) {
            String text = intent.getStringExtra("br_search_text");
            // The search text goes to the handler as message 4, so it is handled on the handler's
            // thread rather than inside onReceive.
            Message message = page.eventHandler.obtainMessage(4);
            message.obj = text;
            page.eventHandler.sendMessage(message);

        } else if (action.equals("refresh_authoring_book")) {
            // The command defaults to 11 when the extra is missing, and the value is null when its
            // extra is absent.
            int command = intent.getIntExtra("refresh_authoring_command", 11);
            String value = intent.getStringExtra("refresh_authoring_value");
            page.dispatchCommand(command, value);

        } else if (action.equals("spine_pagenation_completed")) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                if (SyncRegistry.connectionSyncer != null) {
                    SyncRegistry.connectionSyncer.onZoomReset();
                }
            }

        } else if (action.equals("pagenation_completed")) {
        } else if (action.equals("pagenation_mathml_changed")) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                if (SyncRegistry.connectionSyncer != null) {
                    int total = intent.getIntExtra("total", 0);
                    int current = intent.getIntExtra("current", 0);
                    // The progress is passed as a float percentage; e.g. current 3 of total 12
                    // gives 25.0.
                    SyncRegistry.connectionSyncer.onZoomChanged(current * 100f / total);
                }
            }
        }
    }
}
