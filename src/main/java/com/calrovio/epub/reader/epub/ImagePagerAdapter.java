/*
 * Pager adapter that shows one page image for each pager position, decoding it from a file path
 * stored in pageItems. Each PageItem holds two pages, so positions map to items in pairs. Every
 * image view gets a padding scaled from the screen size.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.util.DeviceUtils;

public class ImagePagerAdapter extends PagerAdapter {    
	Context context;

	int horizontalPadding = 0;
	int verticalPadding = 0;

	final FixedLayoutBookOnePage page;

	public int pageCount = 0;
	
    ImagePagerAdapter(FixedLayoutBookOnePage page, Context ctx) {
    	this.page = page;
    	context = ctx;

    	Point size = DeviceUtils.getScreenSize(this.page.context);
		// Padding scales the screen size by fixed ratios that differ between landscape and
		// portrait. For example, a 2048x1536 landscape screen gets 17 px horizontal and 21 px
		// vertical padding after truncation.
		if(size.x > size.y)
		{
			horizontalPadding = (int)((float)size.x * 17.5/2048.0);
			verticalPadding = (int)((float)size.y * 10.5/748.0);
		}
		else
		{
			horizontalPadding = (int)((float)size.x * 21.2/2048.0);
			verticalPadding = (int)((float)size.y * 5.2/748.0);			
		}
    }

    @Override
    public int getCount() {
    	// getCount also records the spine size in pageCount.
    	pageCount = page.getSpineSize();
    	return page.getSpineSize();
    }
     
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	ImageView imageView = null;
    	int currentPage = position + 1;

		if(page.getSpineSize() > position)  // 페이지 범위 안으로 페이지 건너뜀.
		{
			// Position 0 is page 1 and reads item 0's path2. Position 1 is page 2 and reads item
			// 1's path1. Position 2 is page 3 and reads item 1's path2.
			int currentImageIndex = currentPage / 2;

			if(page.pageItems.size() > currentImageIndex)  // 이미지 범위 안으로 페이지 건너뜀.
			{
				imageView = new ImageView(context);
				imageView.setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding );
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				String path = "";
				if( currentPage % 2 == 0 ) path = ((PageItem) page.pageItems.get(currentImageIndex)).path1;
				else if( currentPage % 2 == 1 ) path = ((PageItem) page.pageItems.get(currentImageIndex)).path2;
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				imageView.setImageBitmap(bitmap);
				
				((ViewPager) container).addView(imageView, 0);
			}
		}
        // An out-of-range position returns null and adds no view.
        return imageView;
    }
     
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ImageView) object);
    }



}
