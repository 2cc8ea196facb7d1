package com.calrovio.epub.reader.epub;

class ScrollPageRunnable implements Runnable {
   final ReflowBookScrollPage page;

   ScrollPageRunnable(ReflowBookScrollPage page) {
      this.page = page;
   }

   @Override
   public void run() {
      // Reruns refreshPageLayout with the flag true.
      page.applyPageLayout(true);
   }
}
