/*
 * Forwards each message code to one or more ReflowBookTwoPage calls and keeps no state besides
 * that reference. The low codes drive showing, preloading, loading and search; the 1000 range
 * redraws the bars and the curl bitmaps; 2000 pushes settings and volume to the syncers; and the
 * 10000 range passes on page shifts and TTS updates.
 */
package com.calrovio.epub.reader.epub;

import android.media.AudioManager;
import android.os.Message;
import android.view.View;

import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;

/**
 * Dispatches the two-page reader's UI messages by what code and ignores unknown codes. Codes 4
 * and 5 expect a String obj.
 */
class TwoPageHandler extends DelayedHandler {
    final ReflowBookTwoPage page;

    TwoPageHandler(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // showPages runs first for every code 1, whatever arg1 holds.
                page.showPages();
                // Only with arg1 == 1, sync on and night mode does it start a daemon thread, which
                // waits for all six views and then posts 2000.
                if (msg.arg1 == 1 && AppConfig2.syncEnabled && ReaderState.isNightMode) {
                    UiReadyThread t = new UiReadyThread(page);
                    // Daemon status lets the process exit without waiting for this thread.
                    t.setDaemon(true);
                    t.start();
                }
                break;
            case 2:
                page.startPreloadThread();
                break;
            case 3:
                page.loadCurrentPage();
                break;
            case 4:
                page.startSearchThread((String) msg.obj);
                break;
            case 5:
                page.runTextSearch((String) msg.obj);
                break;
            case 6:
                page.showInactiveWebViews();
                break;
            case 1000:
                // arg1 picks the follow-up after showing the contents: 1 updates the layout, 2 the
                // size of both visible views, and anything else captures the curl textures.
                page.bottomBar2.setVisibility(View.VISIBLE);
                page.bottomBar2.requestLayout();
                if (msg.arg1 == 1) {
                    // Needs both current views to exist, since they are used here without a null
                    // check.
                    page.getCurrentLeftView().postLayoutUpdate();
                    page.getCurrentRightView().postLayoutUpdate();
                } else if (msg.arg1 == 2) {
                    page.getCurrentLeftView().postSizeUpdate();
                    page.getCurrentRightView().postSizeUpdate();
                } else {
                    // Any arg1 other than 1 or 2, including 0, ends in captureSpreadBitmaps, the
                    // same call that code 1001 makes.
                    page.captureSpreadBitmaps();
                }
                break;
            case 1001:
                page.captureSpreadBitmaps();
                break;
            case 1004:
                page.postCurlRedraw();
                break;
            case 2000:
                // Each syncer is tested separately, so one can run when only it is registered.
                if (AppConfig2.syncEnabled && SyncRegistry.settingSyncer != null) {
                    BookInfo rs = ReaderApi.toBookInfo(page.bookInfo);
                    // Settings are reloaded from storage with pageMode set to IGNORE before they
                    // reach the setting syncer.
                    rs.pageMode = PageMode.IGNORE;
                    SyncRegistry.settingSyncer.onLayoutChanged(rs);
                }
                if (AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
                    // isPaused is set by scheduleLoad when the book has media-overlay entries.
                    int maxVolume = page.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int curVolume = page.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    SyncRegistry.documentSyncer.onSettingChanged(page.isPaused, maxVolume, curVolume);
                }
                break;
            case 1206:
                // Like codes 4 and 5, 1206 casts obj to String.
                page.endTextSearch((String) msg.obj);
                break;
            case 1210:
                // obj is the spine index whose search hits were stored.
                page.broadcastSpineSearchEnd(((Integer) msg.obj).intValue());
                break;
            case 10001:
                // arg1 is the page shift of a backward turn.
                page.relayoutPages(msg.arg1);
                break;
            case 10002:
                // arg1 is the page shift of a forward turn.
                page.rebuildLayout(msg.arg1);
                break;
            case 10003:
                // arg1 is the id of the view to report (left 10-12 or right 20-22).
                page.updateTtsState(msg.arg1);
                break;
            case 10004:
                // Unlike 10003, this code carries no argument.
                page.updateTtsNav();
                break;
            default:
                break;
        }
    }
}
