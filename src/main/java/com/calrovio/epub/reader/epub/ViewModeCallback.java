package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.curl.SizeChangeListener;

class ViewModeCallback implements SizeChangeListener {
   final ReflowBookOnePage page;

   ViewModeCallback(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void onSizeChanged(int width, int height) {
      page.curlView.setViewMode(2);
      // Format 1 uses mode 1 with -1 as the first light argument; every other format uses mode 2
      // with -1 as the third.
      if (page.bookInfo.epubFormat == 1) {
         page.curlView.setTwoPagesAsOnePageMode(1);
         page.curlView.setLightPosition(-1, 0, 0, 0);
      }
      else {
         page.curlView.setTwoPagesAsOnePageMode(2);
         page.curlView.setLightPosition(0, 0, -1, 0);
      }
   }
}
