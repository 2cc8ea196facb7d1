/*
 * Reacts to the two-page reader's broadcasts, choosing by action string. A page broadcast recounts
 * pages and refreshes the page labels and the progress. A text search is handed to the page's UI
 * handler. Authoring refreshes are passed to handleCommand. The pagination broadcasts report zoom
 * events to SyncRegistry.connectionSyncer. Every sync call needs AppConfig2.syncEnabled,
 * ReaderState.isNightMode and a connectionSyncer that is not null. Actions that match no branch
 * are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.model.SpineItem;

/**
 * Handles the two-page reader's broadcasts by action string. An intent without an action throws
 * at the first equals.
 */
class TwoPageReceiver extends BroadcastReceiver {
    final ReflowBookTwoPage page;

    TwoPageReceiver(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("page")) {
            // Only views with loaded spines recount their pages.
            ReflowWebView[] views = {page.firstPageView, page.leftSecondaryWebView, page.leftTertiaryWebView,
                    page.fourthPageView, page.fifthPageView, page.reflowWebViewRight2};
            // All six views are checked on every page broadcast, not only the two that are
            // visible.
            for (ReflowWebView view : views) {
                if (view.getSpineSize() > 0) {
                    view.updatePageCount();
                }
            }

            // The labels and the progress are refreshed only after the recount, so they read the
            // new page counts.
            page.getCurrentLeftView().showPageMessage(1);
            page.getCurrentRightView().showPageMessage(1);
            page.updateProgress();

            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.connectionSyncer != null) {
                ReflowWebView webView = page.getCurrentLeftView();
                // The book-wide page is the spine item's first page plus the page offset within
                // it. For example, startPage 40 + pageIndex 3 = 43.
                SpineItem si = (SpineItem) webView.pageList.get(webView.pageState2.spineIndex);
                int currentBookPage = si.distancePage + webView.pageState2.page;
                // The total and the spine figures are all taken from the current left view.
                int totalBookPage = webView.getBookTotalPage();
                SyncRegistry.connectionSyncer.onZoomRegion(page.bookId, currentBookPage, totalBookPage,
                        webView.getSpinePage(), webView.getSpineTotalPage());
            }
        } else if (action.equals("start_text_search")) {
            // The search runs later on the UI handler as message 4, not inside the receiver.
            String searchText = intent.getStringExtra("br_search_text");
            Message message = page.uiHandler.obtainMessage(4);
            message.obj = searchText;
            page.uiHandler.sendMessage(message);
        } else if (action.equals("refresh_authoring_book")) {
            // The command defaults to 11 when the extra is absent.
            int command = intent.getIntExtra("refresh_authoring_command", 11);
            // The value is null when the extra is missing, and it is handed to handleCommand as it
            // is.
            String jsonString = intent.getStringExtra("refresh_authoring_value");
            page.handleCommand(command, jsonString);
        } else if (action.equals("spine_pagenation_completed")) {
            // A completed spine pagination resets the synced zoom; a completed whole-book
            // pagination does nothing.
            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.connectionSyncer != null) {
                SyncRegistry.connectionSyncer.onZoomReset();
            }
        } else if (action.equals("pagenation_completed")) {
            // nothing to do
        } else if (action.equals("pagenation_mathml_changed")) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.connectionSyncer != null) {
                // A missing extra reads as 0, which falls into the zero-total case below.
                int totalPage = intent.getIntExtra("total", 0);
                int currentPage = intent.getIntExtra("current", 0);
                // Percent done: 15 of 60 gives 25.0. A total of 0 yields Infinity, or NaN when
                // current is also 0.
                float progress = currentPage * 100.0f / totalPage;
                SyncRegistry.connectionSyncer.onZoomChanged(progress);
            }
        }
    }
}
