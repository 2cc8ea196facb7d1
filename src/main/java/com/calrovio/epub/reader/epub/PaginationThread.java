/*
 * Runs off the UI thread, so it only polls the web view's idle flag and the reader's keyEnabled
 * flag and leaves the pagination work itself to the handler.
 */
package com.calrovio.epub.reader.epub;

/**
 * Waits until the hidden pagination web view is idle, then asks the UI thread (message 3) to
 * start the pagination.
 */
class PaginationThread extends Thread {
   final ReflowBookOnePage page;

   PaginationThread(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void run() {
      // Set before the loop, so active stays true even when the thread ends without sending.
      page.pageWebView.active = true;
      // Polls each second while the reader is open. Ends without sending once keyEnabled turns
      // false.
      while (page.keyEnabled) {
         if (!page.pageWebView.idle) {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            continue;
         }

         page.uiHandler.sendEmptyMessage(3);
         break;
      }
   }
}
