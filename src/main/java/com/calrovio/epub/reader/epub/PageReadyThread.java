package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;

class PageReadyThread extends Thread {
   final ReflowBookOnePage page;

   PageReadyThread(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void run() {
      
      try {
         // Polls every 100 ms and swallows interrupts, so only isReady() ends the wait.
         while(!page.isReady()) {
            try {
               
               Thread.sleep(100);
      
            } catch (InterruptedException e) {
      
            }
         }

         page.dismissDialogs();
         page.isLoadingPage = false;
         
         // The curl branch applies only with animation enabled, no auto-turn, the curl effect on
         // and a touch in progress; every other combination falls to the 1301/1302 messages.
         if((ReaderFlags.pageAnimationDisabled == false && page.autoTurnEnabled == false)) {
            if(AppConfig.curlEffectEnabled && page.isTouched) {
               if(page.firstPageAsync) {
                  // Two-page mode swaps the codes: the first page sends 2003 in two-page mode and
                  // 2004 otherwise, and the last page does the reverse.
                  if(page.isTwoPageMode()) {
                     page.getCurrentWebView().uiHandler.sendEmptyMessage(2003);
                  } else {
                     page.getCurrentWebView().uiHandler.sendEmptyMessage(2004);
                  }
               } else if(page.lastPageAsync) {
                  if(page.isTwoPageMode()) {
                     page.getCurrentWebView().uiHandler.sendEmptyMessage(2004);
                  } else {
                     page.getCurrentWebView().uiHandler.sendEmptyMessage(2003);
                  }
               }
            } else {
               if(page.firstPageAsync) { //처음페이지인가?
                  // Same messages as the branch below: 1301 for the first page, 1302 for the last,
                  // each with arg1 0.
                  Message loadLeftMessage = page.getCurrentWebView().uiHandler.obtainMessage(1301);
                  loadLeftMessage.arg1 = 0;
                  page.getCurrentWebView().uiHandler.sendMessage(loadLeftMessage);
               } else if(page.lastPageAsync) { //마지막페이지인가?
                  Message loadLeftMessage = page.getCurrentWebView().uiHandler.obtainMessage(1302);
                  loadLeftMessage.arg1 = 0;
                  page.getCurrentWebView().uiHandler.sendMessage(loadLeftMessage);
               }
            }
         } else {
            if(page.firstPageAsync) { //처음페이지인가?
               Message loadLeftMessage = page.getCurrentWebView().uiHandler.obtainMessage(1301);
               loadLeftMessage.arg1 = 0;
               page.getCurrentWebView().uiHandler.sendMessage(loadLeftMessage);
            } else if(page.lastPageAsync) { //마지막페이지인가?
               Message loadLeftMessage = page.getCurrentWebView().uiHandler.obtainMessage(1302);
               loadLeftMessage.arg1 = 0;
               page.getCurrentWebView().uiHandler.sendMessage(loadLeftMessage);
            }
         }
         // Cleared even when neither flag was set. An exception anywhere above is swallowed and
         // skips this reset, leaving the flags as they were.
         page.firstPageAsync = false;
         page.lastPageAsync = false;
         page.autoTurnEnabled = false;
      
      } catch(Exception e) {
         
      }
   }
   
}
