package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
   final ReflowBookOnePage page;

   SystemUiVisibilityListener(ReflowBookOnePage page) {
      this.page = page;
   }

   @Override
   public void onSystemUiVisibilityChange(int visibility) {
      int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN; 

      // Masking with FLAG_FULLSCREEN tests only that bit; the visibility argument itself is not
      // consulted.
      if ((page.getWindow().getAttributes().flags & fullscreenFlag) == fullscreenFlag) {
         page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
      else {
         page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);         
      }            
   }
}
