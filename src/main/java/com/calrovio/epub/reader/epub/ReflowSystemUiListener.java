/*
 * Called on each system UI visibility change, it ignores the visibility passed in and rereads the
 * window's FLAG_FULLSCREEN bit, setting bottomBar2 to LOW_PROFILE when the bit is set and to
 * VISIBLE otherwise.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the two-page reader's bar in low-profile mode while the window is full screen.
 */
class ReflowSystemUiListener implements View.OnSystemUiVisibilityChangeListener {
   final ReflowBookTwoPage page;

   ReflowSystemUiListener(ReflowBookTwoPage page) {
      this.page = page;
   }

   @Override
   public void onSystemUiVisibilityChange(int visibility) {
      int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

      if ((page.getWindow().getAttributes().flags & fullscreenFlag) == fullscreenFlag) {
         page.bottomBar2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
      else {
         page.bottomBar2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
   }
}
