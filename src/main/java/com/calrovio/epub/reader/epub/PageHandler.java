/*
 * Runs the fixed-layout page's UI work on the handler thread, keyed by message code. The codes
 * cover book loading (1), bitmaps and refresh (2, 3), SMIL highlighting and stopping (4, 5, 11,
 * 12), zoom and selection (6–10), broadcasts, load notices and wake lock release (817, 1300,
 * 1283), sync reporting (2000) and thumbnail reload (3011). Background threads in this package
 * post these codes so the work runs on this handler's thread. Codes not listed are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.util.DeviceUtils;

class PageHandler extends Handler {
    final FixedLayoutBookOnePage page;

    PageHandler(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                page.loadFixedPages();
                break;
            case 2:
                page.loadPageBitmapAsync();
                break;
            case 3:
                page.refreshPage();
                break;
            case 4:
                // arg1 is a fragment index from a sync thread, or -1 after playback ends.
                page.applySmilMapping(msg.arg1);
                break;
            case 5:
                // arg1 is the sync thread's result code (0–3) and arg2 its next fragment index.
                page.stopSmilPlayback(msg.arg1, msg.arg2);
                break;
            case 6:
                page.setZoomPage(msg.arg1);
                break;
            case 7:
                page.zoomView.setVisibility(View.INVISIBLE);
                break;
            case 8:
                page.zoomView.setVisibility(View.VISIBLE);
                // Setting the frame's own layout params back and requesting layout forces a
                // re-layout once zoomView is visible again.
                LayoutParams layoutParams = page.fullscreenFrame.getLayoutParams();
                page.fullscreenFrame.setLayoutParams(layoutParams);
                page.fullscreenFrame.requestLayout();
                page.zoomView.flagS = false;
                page.curlView.animating = false;
                break;
            case 9:
                page.clearSelection();
                break;
            case 10:
                // Only view states 2 and 3 change zoomMode; any other state keeps the previous
                // mode.
                if (page.zoomView.viewState == 2) {
                    page.zoomView.zoomMode = 2;
                } else if (page.zoomView.viewState == 3) {
                    page.zoomView.zoomMode = 3;
                }

                page.zoomView.zooming = false;
                page.zoomView.applyZoom();
                break;
            case 11:
                if (page.smilPlayNextButton.isSelected() || page.smilPlayButton.isSelected()) {
                    // smilInterrupted is set before smilPlaying is cleared. The sync thread
                    // leaving its loop therefore skips its own 5 and -1 messages, and playback
                    // restarts at arg1 with second argument 2.
                    page.smilInterrupted = true;
                    page.smilPlaying = false;
                    page.mediaPlayer.stop();
                    page.playSmilPar(msg.arg1, 2);
                }
                break;
            case 12:
                page.stopSmilPlayback(0, -1);
                break;
            case 817:
                page.sendFixedPageBroadcast((String) msg.obj);
                break;
            case 1300:
                page.onPageLoaded(msg.arg1);
                break;
            case 1283:
                DeviceUtils.releaseWakeLock(page.wakeLock);
                break;

            case 2000:
                if (SyncRegistry.settingSyncer != null) {
                    // Sent by ReadyWaitThread once the web view is ready. The layout report always
                    // gives single-page mode, with pageIndex set to the spine item count.
                    BookInfo readerStateMsg = ReaderApi.toBookInfo(page.bookInfo);
                    readerStateMsg.pageMode = PageMode.SINGLE;
                    readerStateMsg.pageIndex = page.spineDao.countSpineItems(page.bookInfo);
                    SyncRegistry.settingSyncer.onLayoutChanged(readerStateMsg);
                }
                if (AppConfig2.syncEnabled && (SyncRegistry.documentSyncer != null)) {
                    int maxVolume = page.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int volume = page.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    boolean isSmilState = false;
                    // The document syncer learns whether SMIL fragments exist, along with the
                    // music stream's maximum and current volume. When fragments exist, playback is
                    // also reported as stopped.
                    if (page.mediaFragments.size() > 0) isSmilState = true;
                    SyncRegistry.documentSyncer.onSettingChanged(isSmilState, maxVolume, volume);
                    if (isSmilState) page.syncSettingsFor(PlaybackState.STOPPED);
                }
                break;
            case 3011:
                if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) page.loadThumbnailList();
                else page.loadPageThumbnails();
                page.curlView.refresh();
                break;
        }
    }
}
