package com.calrovio.epub.reader.epub;

class MediaWatchThread extends Thread {
   final ReflowBookOnePage page;

   public MediaWatchThread(ReflowBookOnePage page) {
      this.page = page;
   }
   
   @Override
   public void run() { 
      if (page.pageWebView == null || page.uiHandler == null) {
         return;
      }
      page.pageWebView.loadPending = false;
         
      if (page.pageWebView != null && page.uiHandler != null) {                  
         // Each pass re-reads both references because the fields may change while this thread
         // sleeps; either being null ends the thread with no message. Turning autoPaginate off
         // also ends it, but only at the top of a pass, so an idle view found right after the
         // sleep still posts 3. Example: idle on the third check posts after about 3 s.
         while (true) {
            if (page.pageWebView != null && page.uiHandler != null) {
               if (!page.autoPaginate) {
                  break;
               }
            }
            else {
               return;
            }
            
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {}  
            
            if (page.pageWebView != null && page.uiHandler != null) {
               if (page.pageWebView.idle) {
                  if (page.pageWebView != null && page.uiHandler != null) {
                     page.uiHandler.sendEmptyMessage(3);
                  }
                  return;
               }
            }
            else {
               return;
            }
         }         
      }
   }
}
