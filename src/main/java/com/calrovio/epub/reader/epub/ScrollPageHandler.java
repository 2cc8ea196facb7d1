package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;

import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.media.VideoFullscreen;

class ScrollPageHandler extends DelayedHandler {
   final ReflowBookScrollPage page;
   
   ScrollPageHandler(ReflowBookScrollPage page) {
      this.page = page;
   }
   
   @Override
   public void handleMessage(Message msg) {
      switch (msg.what) {
         case 2:  { 
            page.startBackgroundTask();
            break;
         }
         case 1: {
            page.prepareNextPage();
            
            // Only for arg1 == 1 with sync enabled and night mode on; setDaemon must come before
            // start(), which would otherwise throw IllegalThreadStateException.
            if (msg.arg1 == 1) {
               if (AppConfig2.syncEnabled) {
                  if (ReaderState.isNightMode) {
                     ScrollPageWaiter thread = new ScrollPageWaiter(page, 1);
                     thread.setDaemon(true);
                     thread.start();
                  }
               }
            }
            break;
         }
         case 4: {
            page.startSearchThread((String)msg.obj);
            break;
         }
         case 3: {
            page.loadCurrentPage();
            break;
         }    
         // Runs at most one pending action, in the priority order back, refresh, load, reset;
         // reloadSuppressed only marks the message as handled. Example: with loadPending and
         // resetPending both true, only loadPageByState runs.
         case 818: {
            boolean launchedMethod = false;
            boolean usedFlag = false;
            if(page.backPending) { /* onBack()함수 호출 플래그 */
               page.onBackPressed();
               launchedMethod = true;
            } else if(page.refreshPending) { /* 페이지 리로드 */
               page.refreshWebViews();
               launchedMethod = true;
            } else if(page.loadPending) {/* 페이지 로딩 플래그 */ 
               page.loadPageByState();
               launchedMethod = true;                        
            } else if(page.resetPending) {
               page.applyTextLayout(false);
               launchedMethod = true;
            } else if(page.reloadSuppressed) {
               usedFlag = true;
            }

            // All five flags are cleared whatever ran, so any action not chosen is dropped, not
            // queued.
            page.backPending = false;
            page.refreshPending = false;
            page.loadPending = false;
            page.resetPending = false;
            page.reloadSuppressed = false;
            // With no flag set, message 817 with an empty string goes to eventHandler after 20 ms.
            if((launchedMethod == false) && (usedFlag == false)) { /* 플래그가 없을경우의 처리 */
               Message pageMessage = page.eventHandler.obtainMessage(817);
               pageMessage.obj = "";
               page.eventHandler.sendMessageDelayed(pageMessage, 20);
            }   
            
            break;
         }
         case 99998: {
            // Opens fullscreen video for the file name in obj, in SMIL mode, with request code
            // 1000; the zero transitions suppress the opening animation.
            final Intent intent = new Intent(page.context, VideoFullscreen.class);
            intent.putExtra("fileRes", (String)msg.obj);
            intent.putExtra("smil_mode", true);
            page.startActivityForResult(intent, 1000);
            page.overridePendingTransition(0, 0);
            break;
         }
         case 6: {
            page.showReader();
            break;
         }
         case 99999: {
            // arg1 and arg2 carry two integers and obj the string, all passed straight through to
            // openHighlight.
            page.openHighlight(msg.arg1, msg.arg2, (String)msg.obj);
            break;
         }
         case 1004: {
            page.onSettingsChanged();
            break;
         }
         case 10003: {
            page.reportPageStats();
            break;
         }
         case 5: {
            page.beginSearch((String)msg.obj);
            break;  
         }
         case 817: {
            page.startPaginationIfNeeded((String)msg.obj);
            break;  
         }
         case 10004: {
            page.updateSelectionState();
            break;
         }
         case 7: {
            page.canFlipPage(AppConfig.curlEffectEnabled);
            break; 
         }
         case 8: {
            page.canShowPanel(AppConfig.curlEffectEnabled); 
            break;
         }
         case 1006: { 
            page.loadSpinePage(page.bookInfo);
            break;
         }
         case 1005: {
            page.applyTextLayout(true);
            break;
         }
         case 1015: {
            page.showDefaultDialog("");
            break;  
         }
         case 1210: {
            // obj must be a boxed Integer here; a null obj throws NullPointerException on
            // intValue().
            page.broadcastSpineSearchEnd(((Integer)msg.obj).intValue());
            break;
         }
          case 2000: {
             // The setting syncer gets bookInfo converted by ReaderApi.toBookInfo with pageMode
             // forced to IGNORE, so the layout change is reported without a page-mode change.
             if (AppConfig2.syncEnabled) {
                if (SyncRegistry.settingSyncer != null) {
                   BookInfo readerBookInfo = ReaderApi.toBookInfo(page.bookInfo); 
                   readerBookInfo.pageMode = PageMode.IGNORE;
 
                   SyncRegistry.settingSyncer.onLayoutChanged(readerBookInfo);
                   
                }
             }
             if (AppConfig2.syncEnabled) {
                if (SyncRegistry.documentSyncer != null) {
                   // The document syncer receives the auto-turn state with the music stream's
                   // maximum and current volume, e.g. 15 and 7; if auto-turn is on, playback is
                   // then stopped.
                   int maxVolume = page.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                   int nowVolume = page.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                   
                   SyncRegistry.documentSyncer.onSettingChanged(page.autoTurnEnabled, maxVolume, nowVolume);
                   
                   
                   if (page.autoTurnEnabled) {
                      page.handle(PlaybackState.STOPPED);
                   }
                }
             }
             break;
          }          
         case 1206: {
            page.finishTextSearch((String)msg.obj);
             break;
         }
         default:
            break;
      }
   }
}
