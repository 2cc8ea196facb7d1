/*
 * The touch callbacks bracket the panel's auto-hide: the start removes the pending callback for
 * brightnessControlContainer, the end schedules it again through showViewWithAutoHide, and moves
 * are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.TouchStateListener;

/**
 * Keeps the two-page reader's brightness panel up while it is touched and hides it again
 * 1.5 seconds after the touch ends.
 */
class SlidingPanelListener implements TouchStateListener {
   final ReflowBookTwoPage page;

   SlidingPanelListener(ReflowBookTwoPage page) {
      this.page = page;
   }

   @Override
   public void onTouchStart(View v) {
      page.removeDelayedCallback(page.brightnessControlContainer);
   }

   @Override
   public void onTouchMove(View v, int w) {}

   @Override
   public void onTouchEnd(View v) {
      page.showViewWithAutoHide(page.brightnessControlContainer);
   }
}
