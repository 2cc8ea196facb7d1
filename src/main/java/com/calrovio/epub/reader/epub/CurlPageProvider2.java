/*
 * Supplies page-curl textures for a two-page spread. Each curl sheet shows one page on its front
 * and the next page, mirrored, on its back. The sheet count is half the spine size plus two blank
 * sheets. updatePage picks images from pageItems file paths with the DEFAULT loader, or from page
 * thumbnails otherwise.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.PageItem;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.CurlPage;

public class CurlPageProvider2 implements com.calrovio.epub.reader.curl.PageProvider
{
	final FixedLayoutBookOnePage page;

	public CurlPageProvider2(FixedLayoutBookOnePage page) { this.page = page; }
     
    @Override
    public int getPageCount() {
		int pageCount = page.leftWebView.getSpineSize();
		// Example: 9 spine items give 9/2 + 2 = 6 sheets, and the count is also stored in
		// page.curlPageCount.
		page.curlPageCount = (pageCount/2)+1+1;  // (맨 앞,맨 뒤) 빈 페이지 추가.

		return page.curlPageCount;
    }
     
    @Override
    public void updatePage(CurlPage curl, int width, int height, int index) {
	    Bitmap frontBitmap = null;
	    // With no source items the method returns before either texture is set, so the sheet keeps
	    // its old textures.
	    if( (AppConfig2.resourceLoader == ResourceLoader.DEFAULT ? page.pageItems.size() == 0 : page.spineList.size() == 0) )
	    	return;

	    page.leftWebView.getSpineSize();
	    int currentPage = page.bookInfo.spineIndex;

	    Bitmap backBitmap;

	    // 빈 페이지 체크. 앞부분
		if(index == 0)
	    {
            backBitmap = null;
	    }
	    else
	    {
		    int frontIndex;
		    int backIndex;
		    int pageCount;
		    // With DEFAULT, sheet n uses pageItems[n-1].path2 for the front and pageItems[n].path1
		    // for the back. Otherwise sheet 3, for example, uses thumbnails 4 and 5.
		    if(AppConfig2.resourceLoader == ResourceLoader.DEFAULT)
		    {
			    pageCount = page.pageItems.size();
			    backIndex = index;
			    frontIndex = index - 1;
		    }
		    else
		    {
			    pageCount = page.spineList.size();
			    frontIndex = (index - 1) * 2;
			    backIndex = (index - 1) * 2 + 1;
		    }

		    // An index past the end leaves that side null, and so does any decode error or
		    // OutOfMemoryError, including a null source failing on getWidth.
		    if(frontIndex >= pageCount)
		    {
			    frontBitmap = null;
		    }
		    else
		    {
			    try
			    {
				    frontBitmap = AppConfig2.resourceLoader == ResourceLoader.DEFAULT
						    ? BitmapFactory.decodeFile(((PageItem) page.pageItems.get(frontIndex)).path2)
						    : page.getThumbnail(frontIndex);
			    }
			    catch(OutOfMemoryError | Exception e) {}
		    }

		    if(backIndex >= pageCount)
		    {
			    backBitmap = null;
		    }
		    else
		    {
			    backBitmap = null;
			    try
			    {
				    Bitmap source;
				    if(AppConfig2.resourceLoader == ResourceLoader.DEFAULT)
				    {
					    source = BitmapFactory.decodeFile(((PageItem) page.pageItems.get(index)).path1);
				    }
				    else
				    {
					    source = page.getThumbnail(backIndex);
				    }
				    // The back side is mirrored horizontally.
				    Matrix matrix = new Matrix();
				    matrix.preScale(-1.0f, 1.0f);
				    backBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			    }
			    catch(OutOfMemoryError | Exception e) {}
		    }
	    }

	    curl.setTexture(frontBitmap, 1);
	    curl.setTexture(backBitmap, 2);
    }
   
}
