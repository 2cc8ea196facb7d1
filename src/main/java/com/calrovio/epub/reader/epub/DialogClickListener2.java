package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.util.ReaderUtil;

class DialogClickListener2 implements DialogInterface.OnClickListener {
   final ReflowBookScrollPage page;
   final String primary;
   final String languageCode;
   
   DialogClickListener2(ReflowBookScrollPage page, String primary, String languageCode) {
      this.page = page;
      this.primary = primary;
      this.languageCode = languageCode;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) { 
      dialog.dismiss();
      
      if (which == 0) {
         page.sendToColorDict(primary);
      }
      else {
         // languageCode must be non-null. For any language except Korean, items 1 and 2 become 3
         // and 4, e.g. which 1 with "en" searches with 3; Korean keeps the index.
         if (!languageCode.toLowerCase().equals("ko")) {
            if (which == 1 || which == 2) {
               which += 2;
            }
         } 
         
         ReaderUtil.openDictionarySearch(page.context, which, ReaderUtil.urlEncodeSafe(primary));
      }
   }
}
