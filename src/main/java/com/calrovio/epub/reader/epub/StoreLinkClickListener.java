package com.calrovio.epub.reader.epub;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calrovio.epub.reader.model.AnchorNode;

class StoreLinkClickListener implements DialogInterface.OnClickListener {
   final ReflowBookScrollPage page;
   final AnchorNode link;
   
   StoreLinkClickListener(ReflowBookScrollPage page, AnchorNode link) {
      this.page = page;
      this.link = link;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) { 
      // Opens link.href as given. NEW_TASK starts the viewer in its own task. startActivity throws
      // if no app can handle the URI.
      final Uri itmsUri = Uri.parse(link.href);
      final Intent itmsIntent = new Intent(Intent.ACTION_VIEW, itmsUri);
      itmsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
         page.startActivity(itmsIntent);
      } catch (ActivityNotFoundException e) {
         // No app can open this link; ignore it.
      }
   }
}
