package com.calrovio.epub.reader.epub;

import android.content.Intent;

class TextSearchLauncher implements Runnable {
   final ReflowBookOnePage page;
   final String text;
   
   TextSearchLauncher(ReflowBookOnePage page, String text) {
      this.page = page;
      this.text = text;
   }

   @Override
   public void run() {
      // Body height minus lastHighlightIndex, which ReflowLayoutRunnable sets to the top panel
      // height. Example: body 1800 and panel 24 give 1776; the search text is trimmed of
      // surrounding whitespace.
      final int cutoffIndex = page.bodyLayout.getHeight() - page.lastHighlightIndex;
      
      final Intent intent = new Intent(page.context, TextSearchList.class);
      intent.putExtra("intent_now_settings", page.bookInfo);
      intent.putExtra("intent_adjust_height", cutoffIndex);
      intent.putExtra("intent_search_text", text.trim());
      
      page.startActivityForResult(intent, 200);
      page.overridePendingTransition(0, 0);
   }
}
