package com.calrovio.epub.reader.epub;

class ReflowBookRefreshTask2 implements Runnable {
   final ReflowBookOnePage page;
   
   ReflowBookRefreshTask2(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void run() {
      // Reruns refreshLayoutState with the flag false.
      new HideSearchBarTask(page).run();
   }
}
