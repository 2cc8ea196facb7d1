package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calrovio.epub.reader.model.AnchorNode;

class ItmsLinkClickListener implements DialogInterface.OnClickListener {
   final ReflowBookScrollPage page;
   final AnchorNode link;
   
   ItmsLinkClickListener(ReflowBookScrollPage page, AnchorNode link) {
      this.page = page;
      this.link = link;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // String.replace swaps every occurrence of "itms-books:", not just the leading scheme.
      final Uri itmsUri = Uri.parse(link.href.replace("itms-books:", "http:"));
      final Intent itmsIntent = new Intent(Intent.ACTION_VIEW, itmsUri);
      // NEW_TASK starts the viewer in its own task; startActivity throws
      // ActivityNotFoundException, which is not caught here, if no app handles the URI.
      itmsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      page.startActivity(itmsIntent);        
   } 
}
