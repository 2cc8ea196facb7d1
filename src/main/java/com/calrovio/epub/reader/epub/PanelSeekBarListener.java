/*
 * Each progress step calls jumpToPage, and releasing the bar calls goToNavTarget. The touch start
 * sets hasPendingUpdate and shows bottomBar4 before any step arrives.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

/**
 * The two-page reader's page seek bar: moving it updates the page labels, releasing it jumps.
 */
class PanelSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final ReflowBookTwoPage page;

   PanelSeekBarListener(ReflowBookTwoPage page) {
      this.page = page;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
      // Also runs for changes made in code, since fromUser is not checked.
      page.jumpToPage(newPosition);
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      page.hasPendingUpdate = true;
      page.bottomBar4.setVisibility(View.VISIBLE);
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      page.goToNavTarget();
   }
}
