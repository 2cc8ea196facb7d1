package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.TouchStateListener;

/**
 * A touch press and release on the view act on the brightness control panel. Moves are ignored.
 */
class PageViewListener implements TouchStateListener {
   final ReflowBookOnePage page;

   PageViewListener(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void onTouchStart(View v) {
      page.removeHideCallback(page.brightnessControlContainer);
   }

   @Override
   public void onTouchMove(View v, int w) {}

   @Override
   public void onTouchEnd(View v) {
      page.showMenuAndScheduleHide(page.brightnessControlContainer);

   }
}
