/*
 * Runs off the UI thread and polls isPagesLoaded every 200 ms with no time limit; only the handler
 * message touches the UI. A mode other than 1 or 2 waits and then sends nothing.
 */
package com.calrovio.epub.reader.epub;

/**
 * Waits until the scroll reader's pages are loaded, then posts the message for its mode to the
 * reader's handler: mode 1 sends 2000 (sync state), mode 2 sends 1005 (layout refresh).
 */
class ScrollPageWaiter extends Thread {
   final ReflowBookScrollPage page;
   private final int mode;

   ScrollPageWaiter(ReflowBookScrollPage page, int mode) {
      this.page = page;
      this.mode = mode;
   }

   @Override
   public void run() {
      // The outer try swallows any exception, which ends the thread without sending a message.
      try {
         while (!page.isPagesLoaded()) {
            try {
               Thread.sleep(200);
            } catch (InterruptedException e) {
            }
         }
         if (mode == 1) {
            page.eventHandler.sendEmptyMessage(2000);
         } else if (mode == 2) {
            page.eventHandler.sendEmptyMessage(1005);
         }
      } catch (Exception e) {
      }
   }
}
