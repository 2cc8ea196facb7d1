/*
 * Supplies bitmaps to the page-curl view for a fixed-layout book shown two pages per sheet.
 * getPageCount derives the sheet count from the left web view's spine size and stores it in the
 * book's pageCount. updatePage fills one curl page: the left texture comes from an image file or a
 * page bitmap, and the right one is mirrored. With the DEFAULT resource loader the images come
 * from pageItems paths; otherwise they come from loadPageBitmap on spine indices.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.PageProvider;
import com.calrovio.epub.reader.model.PageItem;

public class CurlPageProvider implements PageProvider {
	final FixedLayoutBook book;

	public CurlPageProvider(FixedLayoutBook book) {
		this.book = book;
	}

	public int getPageCount() {
		int spineSize = this.book.webViewLeft.getSpineSize();
		// One sheet per pair of spine items plus two. For example, spineSize 10 gives 10 / 2 + 2 =
		// 7 and spineSize 9 gives 6.
		this.book.pageCount = spineSize / 2 + 1 + 1;
		return this.book.pageCount;
	}

	public void updatePage(CurlPage page, int bmpWidth, int bmpHeight, int index) {
		Bitmap bitmap0 = null;
		Bitmap bitmap1 = null;
		// When the chosen source list is empty, no texture is set and the page keeps whatever it
		// had.
		boolean noPage = AppConfig2.resourceLoader
				== ResourceLoader.DEFAULT ? this.book.pageItems
				.size() == 0 : this.book.spineItems.size() == 0;
		if (!noPage) {
			int spineSize = this.book.webViewLeft.getSpineSize();
			int spineIndex = this.book.bookInfo.spineIndex;
			// Sheet 0 has no left page, so texture 1 is set to null.
			if (index == 0)
				bitmap0 = null;
			else {
				// For a non-DEFAULT loader, sheet 3 maps to spine items 4 and 5. For DEFAULT,
				// sheet 3 uses pageItems 2 (path1) and 3 (path2).
				int oddIndex = (AppConfig2.resourceLoader
						== ResourceLoader.DEFAULT) ? index - 1 : (index - 1)
						* 2;
				int evenIndex = (AppConfig2.resourceLoader
						== ResourceLoader.DEFAULT) ? index : (index - 1)
						* 2 + 1;
				int maxSize = (AppConfig2.resourceLoader
						== ResourceLoader.DEFAULT) ? this.book.pageItems
						.size() : this.book.spineItems.size();
				try {
					// A decode failure or out-of-memory error is swallowed and leaves that texture
					// null.
					if (oddIndex < maxSize)
						bitmap0 = (AppConfig2.resourceLoader
								== ResourceLoader.DEFAULT) ? BitmapFactory.decodeFile(((PageItem) this.book.pageItems
								.get((index - 1))).path1) : this.book
								.loadPageBitmap(oddIndex);
				} catch (OutOfMemoryError e) {

				} catch (Exception e) {

				}
				try {
					if (evenIndex < maxSize) {
						Bitmap source = (AppConfig2.resourceLoader
								== ResourceLoader.DEFAULT) ? BitmapFactory.decodeFile(((PageItem) this.book.pageItems
								.get(index)).path2) : this.book.loadPageBitmap(evenIndex);
						Matrix matrix = new Matrix();
						// preScale(-1, 1) flips the right image horizontally. The flipped copy
						// replaces the source, which is recycled right after.
						matrix.preScale(-1.0F, 1.0F);
						bitmap1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
								source.getHeight(), matrix, true);
						source.recycle();
					}
				} catch (OutOfMemoryError e) {

				} catch (Exception e) {
				}
			}
			page.setTexture(bitmap0, 1);
			page.setTexture(bitmap1, 2);
		}
	}
}
