package com.calrovio.epub.reader.epub;

class DelayedMessageThread extends Thread {
   final ReflowBookOnePage page;
   
   private final int modeNone = 0;
   private final int modeFirst  = 1;
   private final int modeSecond  = 2;
   private int mode = modeNone;

   public DelayedMessageThread(ReflowBookOnePage page, int mode) {
      this.page = page;
      this.mode = mode;
   }
   
   @Override
   public void run() {
      try {
         // Polls every 200 ms; an interrupt is swallowed and polling resumes, so only readiness
         // ends the wait.
         while(!page.isReady()) {
            try {
               
               Thread.sleep(200);
      
            } catch (InterruptedException e) {
      
            }
         }

         // Mode 1 posts 2000 and mode 2 posts 1005; mode 0 or any other value posts nothing.
         if(this.mode == modeFirst) {
            page.uiHandler.sendEmptyMessage(2000);
         }
         else if(this.mode == modeSecond) {
            page.uiHandler.sendEmptyMessage(1005);
         }
      
      } catch(Exception e) {
         
      }
   }
}
