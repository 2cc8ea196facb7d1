package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

/**
 * Click handler that does nothing.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
   final ReflowBookScrollPage page;
   
   NoOpClickListener(ReflowBookScrollPage page) {
      this.page = page; 
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
