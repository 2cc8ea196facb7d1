package com.calrovio.epub.reader.epub;

import android.os.Message;

class PageLoadThread extends Thread {
   final ReflowBookOnePage page;
   private boolean reloadFlag = false;

   public PageLoadThread(ReflowBookOnePage page, boolean reloadFlag) {
      this.page = page;
      // Runs in the constructor, so loadPending is cleared on the caller's thread before start();
      // pageWebView must already exist.
      if (!reloadFlag) {
         page.pageWebView.loadPending = false;
      }
      this.reloadFlag = reloadFlag;
   }
   
   @Override
   public void run() {        
      // A spine count of 0 means the book is not prepared yet; the dialog stays up during
      // prepareBook and is removed by dismissDialogs below.
      if (page.bookStore.countSpineItems(page.bookInfo) == 0) {
         page.showDefaultDialog("");                                               
         page.bookStore.prepareBook(page.bookInfo, page.context);
      }
      page.refreshHighlights();
      page.loadSearchResults();
      page.dismissDialogs();      
      
      Message message = page.uiHandler.obtainMessage(1);
      message.arg1 = 1;
      page.uiHandler.sendMessage(message);
      
      if (reloadFlag) {
      }
   }
}
