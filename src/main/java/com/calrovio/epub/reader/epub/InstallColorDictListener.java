/*
 * Serves as a dialog button handler: a click builds an ACTION_VIEW intent for the store URI of the
 * ColorDict package and starts it from the reader activity.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the ColorDict dictionary app so the user can install it.
 */
class InstallColorDictListener implements DialogInterface.OnClickListener {
   final BaseReaderActivity page;

   InstallColorDictListener(BaseReaderActivity page) {
      this.page = page;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.socialnmobile.colordict"));
      // NEW_TASK lets the store open in its own task instead of stacking on top of the reader.
      marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      page.startActivity(marketIntent);
   }
}
