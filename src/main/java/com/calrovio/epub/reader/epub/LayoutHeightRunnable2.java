package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class LayoutHeightRunnable2 implements Runnable {
   final ReflowBookScrollPage page;
   final boolean visible;
   final LinearLayout.LayoutParams params;
   
   LayoutHeightRunnable2(ReflowBookScrollPage page, boolean visible, LinearLayout.LayoutParams params) {
      this.page = page;
      this.visible = visible;
      this.params = params;
   }

   @Override
   public void run() {
      if (visible) {
         // Visible uses page.pageIndex as the height in pixels; hidden uses 0, which collapses the
         // view.
         params.height = page.pageIndex;
      }
      else {
         params.height = 0;
      }
      // Reassigning the params makes the view request a new layout so the height change takes
      // effect.
      page.bookMarkOnAdjustMenu.setLayoutParams(params);
   }
}
