/*
 * Feeds the curl page view from the two-page reader. Each update draws page.bottomBar2 into a
 * bitmap, cuts it into two halves the size of the view, and hands them to page.curlView and the
 * current CurlPage according to the curl state. leftBitmap and rightBitmap on the page carry one
 * update's halves over to the next.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.PageProvider;

public class CurlPageProviderAdapter implements PageProvider {
    /**
     * The reader whose bottomBar2, curlView and kept bitmaps every update reads and writes.
     */
    final ReflowBookTwoPage page;

    public CurlPageProviderAdapter(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public int getPageCount() {
        // An unbounded count means the curl view never treats any page as the last.
        return Integer.MAX_VALUE;
    }

    // Splits the rendered spread into a left and a right half for the curl view.
    @Override
    public void updatePage(CurlPage mCurrentPage, int mViewWidth, int mViewHeight, int mMargin) {
        // The snapshot is split at mViewWidth. For a 1600-wide bar and an 800-wide view, the left
        // half takes x 0–800 and the right half takes x 800–1600, scaled into an 800-wide box.
        Bitmap bmp = Bitmap.createBitmap(page.bottomBar2.getWidth(), page.bottomBar2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        page.bottomBar2.draw(canvas);
        Bitmap bitmapLeft = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        Bitmap bitmapRight = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasLeft = new Canvas(bitmapLeft);
        Canvas canvasRight = new Canvas(bitmapRight);
        // Both halves use mViewHeight as the source height, so only the top mViewHeight rows of
        // the snapshot are copied.
        canvasLeft.drawBitmap(bmp, new Rect(0, 0, mViewWidth, mViewHeight), new Rect(0, 0, mViewWidth, mViewHeight), null);
        canvasRight.drawBitmap(bmp, new Rect(mViewWidth, 0, page.bottomBar2.getWidth(), mViewHeight), new Rect(0, 0, mViewWidth, mViewHeight), null);
        // The full snapshot is recycled once both halves have been copied out.
        bmp.recycle();
        // The left half is mirrored before any use; the mirrored copy becomes a texture or a page
        // bitmap, and it is also what leftBitmap keeps.
        bitmapLeft = page.flipHorizontally(bitmapLeft);
        // In state 1 the new right half and the previous left become the page bitmaps, and the
        // flipped left is texture 2. State 2 mirrors this. Any other state sets no textures.
        if (page.curlView.curlState == 1) {
            // page.leftBitmap here is still the previous update's left half. The reassignment at
            // the end of the method must stay after these calls, or the new half would replace it.
            page.curlView.setPageBitmaps(bitmapRight, page.leftBitmap);
            mCurrentPage.setTexture(bitmapLeft, 2);
        } else if (page.curlView.curlState == 2) {
            page.curlView.setPageBitmaps(page.rightBitmap, bitmapLeft);
            mCurrentPage.setTexture(bitmapRight, 1);
        }
        // Copies are kept so the next turn can use them as the opposite side.
        page.leftBitmap = Bitmap.createBitmap(bitmapLeft);
        page.rightBitmap = Bitmap.createBitmap(bitmapRight);
    }
}
