package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final ReflowBookOnePage page;

   SeekBarListener(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
      // fromUser is ignored, so progress set from code navigates too.
      page.navigateToPage(newPosition);
   }
   
   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      page.isLoadingPage2 = true;
      page.pageControlBar.setVisibility(View.VISIBLE);
      // INVISIBLE keeps the title's space, so the layout does not shift.
      page.bookTitleView.setVisibility(View.INVISIBLE);      
   }
   
   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      page.navigateToTocEntry();
   }
}
