package com.calrovio.epub.reader.epub;

import android.os.Message;

class MessageSendThread extends Thread {
   final ReflowBookOnePage page;
   
   private String payload = "";

   public MessageSendThread(ReflowBookOnePage page, String payload) {
      this.page = page;
      this.payload = payload;
   }

   @Override
   public void run() {
      page.searchWebView.searchEnabled = false;
      // If keyEnabled is false, or turns false while waiting, the loop ends and no message is
      // sent.
      while (page.keyEnabled) {
         if (!page.searchWebView.searchIdle) {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            continue;
         }
         
         Message message = page.uiHandler.obtainMessage(5);
         message.obj = payload;
         page.uiHandler.sendMessage(message);
         
         break;
      }
   }
}
