/*
 * Supplies page-curl textures by drawing the reader's live contents layout into a bitmap, so every
 * index shows whatever that layout currently displays, plus a translucent white tint chosen from
 * the book-background preference.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.PageProvider;
import com.calrovio.epub.reader.database.PreferenceStore;

public class CurlBitmapProvider implements PageProvider {
   final ReflowBookOnePage page;

   public CurlBitmapProvider(ReflowBookOnePage page) {
      this.page = page; 
   }
   
   @Override
   public int getPageCount() {
      // Integer.MAX_VALUE is reported instead of a real count because pages come from the one live
      // layout, not from a list, and updatePage does not use index.
      return Integer.MAX_VALUE;
   }

   @Override
   public void updatePage(CurlPage target, int index, int width, int height) {
      // The bitmap takes the layout's own size, not the width and height passed in; createBitmap
      // throws if the layout has not been measured and either side is 0.
      final Bitmap currentBitmap = Bitmap.createBitmap(page.contentsLayout.getWidth(), page.contentsLayout.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas currentCanvas = new Canvas(currentBitmap);
      page.contentsLayout.draw(currentCanvas);

      target.setTexture(currentBitmap, 3);

      // Backgrounds 1 and 3 give white at alpha 127 (about half opaque), 2 gives alpha 38 (about
      // 15%), and any other value leaves 0, which is fully transparent.
      int color = 0;
      if (PreferenceStore.getBookBackground(page.context) == 1) {
         color = Color.argb(127, 255, 255, 255);
      }
      if (PreferenceStore.getBookBackground(page.context) == 3) {
         color = Color.argb(127, 255, 255, 255);
      }
      if (PreferenceStore.getBookBackground(page.context) == 2) {
         color = Color.argb(38, 255, 255, 255);
      }
      target.setColor(color, 2);
   }
}
