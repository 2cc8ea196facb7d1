/*
 * Builds a strip of page thumbnails along the bottom of the fixed-layout reader and turns taps on
 * them into navigation requests. The constructor inflates the bar hidden into the given container,
 * callers append images with addThumbnail, and show and hide switch visibility. A tap is mapped
 * back to its position in insertion order and sent to the hosting Context, which must implement
 * BookHost.
 */
package com.calrovio.epub.lib.example.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class FixedLayoutThumbnailBar implements View.OnClickListener {

	private Context context = null;
	
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout bar = null;
	
	/**
	 * Keeps the ImageViews in the order they were added, so index i matches the i-th addThumbnail
	 * call and the i-th child of bar.
	 */
	private ArrayList thumbnails = new ArrayList();
	
	public FixedLayoutThumbnailBar(Context context, FrameLayout container) { 
		this.context = context;
		this.container = container;
		
		initLayout();
	}
	
	private void initLayout() {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bar = (LinearLayout)inflater.inflate(R.layout.example_fixedlayout_bottom_bar, null);
		bar.setVisibility(View.GONE);
		container.addView(bar);
		
		// Inflating with a null root leaves the view without layout params. They exist only after
		// container.addView, so this cast must come after that call.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bar.getLayoutParams();
		layoutParams.bottomMargin = 0;
		layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
		// The height is a raw 100 pixels and is not scaled for screen density.
		layoutParams.height = 100;
		
		layoutParams.gravity = Gravity.BOTTOM;
		
		bar.setLayoutParams(layoutParams);
	}
	
	private ImageView createThumbnail(Bitmap thumbnail) {
		ImageView imageView = new ImageView(context);
		
		imageView.setImageBitmap(thumbnail);
		imageView.setPadding(5, 5, 5, 5);
		imageView.setOnClickListener(this);
		
		return imageView;
	}
	
	public void show() {
		bar.setVisibility(View.VISIBLE);
	}
	
	public void addThumbnail(Bitmap thumbnail) {
		ImageView imageView = createThumbnail(thumbnail);
		bar.addView(imageView);
		thumbnails.add(imageView);
		
		// Gives each thumbnail a fixed width of 100 pixels and the full height of the bar. These
		// params replace the defaults that addView assigned.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(layoutParams);
	}
	
	public void hide() {
		bar.setVisibility(View.GONE);
	}


	@Override
	public void onClick(View sender) {
		// Matches by reference. A tap on the third thumbnail added sends index 2.
		for (int i = 0; i < thumbnails.size(); i++) {
			if (thumbnails.get(i) == sender) {
				((BookHost) context).setNavItems(NavItemType.THUMBNAIL, i);
				break;
			}
		}
	}

}
