/*
 * Maps integer message codes to ReflowBookOnePage actions: layout and pagination steps, text
 * search, TTS playback, page restores and jumps, and sync reports. Arguments travel in arg1, arg2
 * and obj, and each case casts them, so a sender must supply the payload type that its code
 * expects. Case 818 runs at most one pending action chosen from the page's flags and then resets
 * all of them; when nothing is pending and nothing is animating, it posts 817 after 20 ms. Unknown
 * codes are ignored.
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
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.media.PlaybackState;

class ReflowBookMessageHandler extends DelayedHandler {
    final ReflowBookOnePage page;

    ReflowBookMessageHandler(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                page.setCachedWebView();
                // An arg1 of 1 asks for a follow-up: a DelayedMessageThread carrying code 1 starts
                // only when sync and night mode are on, and as a daemon it does not keep the
                // process alive.
                if (msg.arg1 == 1 && AppConfig2.syncEnabled && ReaderState.isNightMode) {
                    DelayedMessageThread t = new DelayedMessageThread(page, 1);
                    t.setDaemon(true);
                    t.start();
                }
                break;
            case 2:
                page.startPaginationThread();
                break;
            case 3:
                page.startPagination();
                break;
            case 4:
                page.startTextSearch((String) msg.obj);
                break;
            case 5:
                page.playTtsUtteranceOnMediaOverlay((String) msg.obj);
                break;
            case 6:
                page.showReflowView();
                break;
            case 7:
                // Cases 7 and 8 pass the curl effect setting as it is when the message is handled,
                // not when it was sent.
                page.canFlipPage(AppConfig.curlEffectEnabled);
                break;
            case 8:
                page.canShowPanel(AppConfig.curlEffectEnabled);
                break;
            case 817:
                page.processActionAfterTransition((String) msg.obj);
                break;
            case 818: {
                // A pending action is run once; with none pending, 817 is posted instead
                boolean done = true;
                boolean delayed = false;
                // The flags are checked in a fixed priority order: exitReady, imageLoaded,
                // isBookmarkShown, isOverlayShown, then isAnimating. For example, with both
                // imageLoaded and isOverlayShown true, only prepareWebViewPages runs.
                if (page.exitReady) {
                    page.onBackPressed();
                } else if (page.imageLoaded) {
                    page.prepareWebViewPages();
                } else if (page.isBookmarkShown) {
                    page.renderPages();
                } else if (page.isOverlayShown) {
                    page.reloadPage();
                } else if (page.isAnimating) {
                    delayed = true;
                    done = false;
                } else {
                    done = false;
                }

                // Every flag is reset, including ones that were not acted on, so lower-priority
                // pending actions are dropped.
                page.exitReady = false;
                page.imageLoaded = false;
                page.isBookmarkShown = false;
                page.isOverlayShown = false;
                page.isAnimating = false;
                // Only the idle case posts 817 with an empty obj; an animating page posts nothing.
                if (!done && !delayed) {
                    Message message = page.uiHandler.obtainMessage(817);
                    message.obj = "";
                    page.uiHandler.sendMessageDelayed(message, 20L);
                }
                break;
            }
            case 1000:
                page.contentsLayout.setVisibility(View.VISIBLE);
                page.contentsLayout.requestLayout();
                // arg1 picks the step after the contents are shown: 1 is a layout update, 2 a size
                // update, and any other value captures the spread bitmaps.
                if (msg.arg1 == 1) {
                    page.getCurrentWebView().postLayoutUpdate();
                } else if (msg.arg1 == 2) {
                    page.getCurrentWebView().postSizeUpdate();
                } else {
                    page.captureSpreadBitmaps();
                }
                break;
            case 1001:
                page.captureSpreadBitmaps();
                break;
            case 1004:
                page.finishLayout();
                break;
            case 1005:
                page.reloadPage();
                break;
            case 1006:
                page.applyTocPosition(page.bookInfo);
                break;
            case 1015:
                page.showDefaultDialog("");
                break;
            case 1206:
                page.captureApertureAnimation((String) msg.obj);
                break;
            case 1210:
                page.applyPageCommand(((Integer) msg.obj).intValue());
                break;
            case 2000:
                // Each syncer is checked on its own, so either report can run without the other.
                if (AppConfig2.syncEnabled && SyncRegistry.settingSyncer != null) {
                    BookInfo rs = ReaderApi.toBookInfo(page.bookInfo);
                    // IGNORE is set on the converted BookInfo before it is sent, so the syncer
                    // receives no page mode.
                    rs.pageMode = PageMode.IGNORE;
                    SyncRegistry.settingSyncer.onLayoutChanged(rs);
                }

                if (AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
                    // The music stream's maximum and current volume go to the syncer together with
                    // the highlights flag.
                    int maxVolume = page.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int curVolume = page.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    SyncRegistry.documentSyncer.onSettingChanged(page.hasHighlights, maxVolume, curVolume);

                    // When highlights are present, playback is also set to STOPPED after the
                    // report.
                    if (page.hasHighlights) {
                        page.updatePlaybackState(PlaybackState.STOPPED);
                    }
                }
                break;
            case 10000:
                page.jumpToSpine(msg.arg1, msg.arg2, (String) msg.obj);
                break;
            case 10001: {
                int direction = msg.arg2;
                // arg1 is passed unchanged, and arg2 becomes the direction.
                page.restorePageState(msg.arg1, direction);
                break;
            }
            case 10002: {
                // obj carries "direction;orientation"; for example, "1;0" gives direction 1 and
                // orientation 0. A missing part throws ArrayIndexOutOfBoundsException, and a
                // non-number throws NumberFormatException.
                String[] actionInfo = ((String) msg.obj).split(";");
                int direction2 = Integer.parseInt(actionInfo[0]);
                int orientation = Integer.parseInt(actionInfo[1]);
                page.restorePageStateWithTotal(msg.arg1, direction2, orientation);
                break;
            }
            case 10003:
                page.reportPageStatistics();
                break;
            case 10004:
                page.reportSpineStatus();
                break;
            default:
                break;
        }
    }
}
