/*
 * Provides the top toolbar of the fixed-layout reader: home, table-of-contents, media-overlay,
 * bookmark and sync controls. One click handler sends all of them to a FixedLayoutListener. The
 * constructor inflates the bar hidden, wires each control and places the bar below the status bar.
 * Toggle taps pass the new checked state to the listener, while the set*Checked methods let the
 * reader update the toggles without triggering that listener.
 */
package com.calrovio.epub.lib.example.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.example.epub.FixedLayoutListener;
import com.calrovio.epub.reader.app.R;

public class FixedLayoutTopBar implements View.OnClickListener {

	private Context context = null;
	
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout bar = null;
	private Button homeButton = null;
	private ToggleButton tocToggle = null;
	private ToggleButton mediaOverlayToggle = null;
	private ToggleButton bookmarkToggle = null;
	private Button syncButton = null;
	private FixedLayoutListener listener = null;
	
	public FixedLayoutTopBar(Context context, FrameLayout container, FixedLayoutListener listener) {
		this.context = context;
		this.container = container;
		this.listener = listener;
		
		initView();
	}

	/**
	 * Looks up the platform dimension status_bar_height by name. getIdentifier returns 0 when the
	 * resource is missing, and the margin then stays 0.
	 */
	private int getStatusBarHeight(Context context) {
		int result = 0;
	    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	} 

	private void initView() {
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bar = (LinearLayout)inflater.inflate(R.layout.example_fixedlayout_top_bar, null);
		bar.setVisibility(View.GONE);
		container.addView(bar);

		// home
		homeButton = (Button)bar.findViewById(R.id.btn_fixedlayout_menu_home);
		homeButton.setOnClickListener(this);
		// table of contents
		tocToggle = (ToggleButton)bar.findViewById(R.id.btn_fixedlayout_menu_toc);
		tocToggle.setOnClickListener(this);
		// mediaOverlay controller
		mediaOverlayToggle = (ToggleButton)bar.findViewById(R.id.btn_fixedlayout_menu_mediaoverlay);
		mediaOverlayToggle.setOnClickListener(this);
		// The media-overlay toggle starts disabled and stays disabled until
		// setMediaOverlayEnabled(true) is called.
		mediaOverlayToggle.setEnabled(false);
		// bookmark
		bookmarkToggle = (ToggleButton)bar.findViewById(R.id.btn_fixedlayout_menu_bookmark);
		bookmarkToggle.setOnClickListener(this);
		// sync
		syncButton = (Button)bar.findViewById(R.id.btn_fixedlayout_menu_sync);
		syncButton.setOnClickListener(this);

		
		// Layout params exist only after addView, because the bar was inflated without a root.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bar.getLayoutParams();
		layoutParams.topMargin = getStatusBarHeight(context);
		layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		
		layoutParams.gravity = Gravity.TOP;
		
		bar.setLayoutParams(layoutParams);
	}
	
	private void onHomeClick() {
		listener.refreshBook();
	}
	
	/**
	 * The toggles do not call listener methods that match their names: toc calls
	 * setToolbarVisible, media overlay calls setPageControlsVisible and bookmark calls
	 * setSideMenuVisible. To change what a button opens, edit these calls.
	 */
	private void onTocClick() {
		// ToggleButton flips its checked state before it calls the click listener, so isChecked
		// returns the state the tap produced.
		listener.setToolbarVisible(tocToggle.isChecked());
	}
	
	private void onMediaOverlayClick() { 
		listener.setPageControlsVisible(mediaOverlayToggle.isChecked());
	}
	
	private void onBookmarkClick() {
		listener.setSideMenuVisible(bookmarkToggle.isChecked());
	}

	private void onSyncClick() {
		listener.loadDefaultBookmarks();
	}

	public void show() {
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * setChecked does not fire the OnClickListener, so these setters change the toggle without
	 * calling the listener back.
	 */
	public void setTocChecked(boolean selected) {
		tocToggle.setChecked(selected);
	}
	
	public void hide() {
		bar.setVisibility(View.GONE);
	}
	
	public void setMediaOverlayChecked(boolean selected) { 
		mediaOverlayToggle.setChecked(selected);
	}
	
	public void setBookmarkChecked(boolean selected) {
		bookmarkToggle.setChecked(selected);
	}
	
	public void setMediaOverlayEnabled(boolean enabled) {
		mediaOverlayToggle.setEnabled(enabled);
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the resource id from the inflated layout. Ids not listed here are ignored.
		int id = view.getId();
		if (id == R.id.btn_fixedlayout_menu_home) {
			onHomeClick();
		} else if (id == R.id.btn_fixedlayout_menu_toc) {
			onTocClick();
		} else if (id == R.id.btn_fixedlayout_menu_mediaoverlay) {
			onMediaOverlayClick();
		} else if (id == R.id.btn_fixedlayout_menu_bookmark) {
			onBookmarkClick();
		} else if (id == R.id.btn_fixedlayout_menu_sync) {
			onSyncClick();
		}
	}
}
