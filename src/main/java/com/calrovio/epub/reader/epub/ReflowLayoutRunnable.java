package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.MediaServer;

class ReflowLayoutRunnable implements Runnable {
   final ReflowBookOnePage page;

   ReflowLayoutRunnable(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void run() {
      if (AppConfig.mediaServerEnabled) {
         MediaServer.getInstance().start();
         MediaServer.getInstance().setVerbose(false);
      }

      page.paginationFinished = true;

      if (!AppConfig2.syncEnabled) {
         int[] location = new int[2];
         page.adjustTopPanelMenu.getLocationOnScreen(location);

         // The panel height is the overlap between the status bar and the panel's top;
         // TextSearchLauncher also subtracts this value. Example: statusBarHeight 24 with the
         // panel top at y 0 gives 24; at y 30 it gives -6, clamped to 0.
         page.lastHighlightIndex = page.statusBarHeight - location[1];

         if (page.lastHighlightIndex < 0) {
            page.lastHighlightIndex = 0;
         }

         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) page.adjustTopPanelMenu.getLayoutParams();
         params.height = page.lastHighlightIndex;
         page.adjustTopPanelMenu.setLayoutParams(params);
      }

      page.showPage(page.pageMode2, true);
   }
}
