/*
 * Builds the top toolbar of the reflowable reader with home, table-of-contents, media-overlay, aA,
 * search, bookmark and sync controls. One click handler sends all of them to a ReflowListener. The
 * constructor inflates the bar hidden, wires each control and places the bar under the status bar.
 * Toggle taps pass the new checked state to the listener. The set*Checked and
 * setMediaOverlayEnabled methods let the reader keep the toggles in step with its own panels.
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

import com.calrovio.epub.lib.example.epub.ReflowListener;
import com.calrovio.epub.reader.app.R;

public class ReflowTopBar implements View.OnClickListener {

	private Context context = null;
	
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout bar = null;
	private Button homeButton = null;
	private ToggleButton tocToggle = null;
	private ToggleButton mediaOverlayToggle = null;
	private ToggleButton aAToggle = null;
	private ToggleButton searchToggle = null;
	private ToggleButton bookmarkToggle = null;
	private Button syncButton = null;
	private ReflowListener listener = null;
	
	public ReflowTopBar(Context context, FrameLayout container, ReflowListener listener) {
		this.context = context;
		this.container = container;
		this.listener = listener;
		
		initView();
	}

	/**
	 * Resolves status_bar_height by name from the android package. When the resource is missing,
	 * getIdentifier returns 0 and the top margin stays 0.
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
		bar = (LinearLayout)inflater.inflate(R.layout.example_reflow_top_bar, null);
		bar.setVisibility(View.GONE);
		container.addView(bar);

		// home
		homeButton = (Button)bar.findViewById(R.id.btn_reflow_menu_home);
		homeButton.setOnClickListener(this);
		// table of contents
		tocToggle = (ToggleButton)bar.findViewById(R.id.btn_reflow_menu_toc);
		tocToggle.setOnClickListener(this);
		// mediaOverlay controller
		mediaOverlayToggle = (ToggleButton)bar.findViewById(R.id.btn_reflow_menu_mediaoverlay);
		mediaOverlayToggle.setOnClickListener(this);
		// Disabled at the start; only setMediaOverlayEnabled turns it on.
		mediaOverlayToggle.setEnabled(false);
		// a/A
		aAToggle = (ToggleButton)bar.findViewById(R.id.btn_reflow_menu_aA);
		aAToggle.setOnClickListener(this);
		// search
		searchToggle = (ToggleButton)bar.findViewById(R.id.btn_reflow_menu_search);
		searchToggle.setOnClickListener(this);
		// bookmark
		bookmarkToggle = (ToggleButton)bar.findViewById(R.id.btn_reflow_menu_bookmark);
		bookmarkToggle.setOnClickListener(this);
		// sync
		syncButton = (Button)bar.findViewById(R.id.btn_reflow_menu_sync);
		syncButton.setOnClickListener(this);

		
		// Layout params exist only after container.addView, because the bar was inflated with a
		// null root.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bar.getLayoutParams();
		layoutParams.topMargin = getStatusBarHeight(context);
		layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		
		layoutParams.gravity = Gravity.TOP;
		
		bar.setLayoutParams(layoutParams);
	}
	
	private void onHomeClick() {
		// Refresh current epub
		listener.refreshBook();
	}
	
	/**
	 * The toggles do not call listener methods that match their names: toc calls setMenuVisible,
	 * media overlay calls setSearchVisible, aA calls setNoteVisible, search calls setTocVisible
	 * and bookmark calls setProgressVisible. To change what a button opens, edit these calls.
	 */
	private void onTocClick() {
		// isChecked is read after the ToggleButton has already flipped, so it gives the state the
		// tap produced.
		listener.setMenuVisible(tocToggle.isChecked());
	}
	
	private void onMediaOverlayClick() { 
		listener.setSearchVisible(mediaOverlayToggle.isChecked());
	}
	
	private void onAaClick() {
		listener.setNoteVisible(aAToggle.isChecked());
	}
	
	private void onSearchClick() {
		listener.setTocVisible(searchToggle.isChecked());
	}
	
	private void onBookmarkClick() {
		listener.setProgressVisible(bookmarkToggle.isChecked());
	}

	private void onSyncClick() {
		listener.loadDefaultBookmarks();
	}

	public void show() {
		bar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * setChecked does not invoke the OnClickListener, so these setters never call back into the
	 * listener.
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
	
	public void setAaChecked(boolean selected) {
		aAToggle.setChecked(selected);
	}
	
	public void setSearchChecked(boolean selected) {
		searchToggle.setChecked(selected);
	}
	
	public void setBookmarkChecked(boolean selected) {
		bookmarkToggle.setChecked(selected);
	}
	
	public void setMediaOverlayEnabled(boolean enabled) {
		mediaOverlayToggle.setEnabled(enabled);
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id from the inflated layout. Ids not listed here are ignored.
		int id = view.getId();
		if (id == R.id.btn_reflow_menu_home) {
			onHomeClick();
		} else if (id == R.id.btn_reflow_menu_toc) {
			onTocClick();
		} else if (id == R.id.btn_reflow_menu_mediaoverlay) {
			onMediaOverlayClick();
		} else if (id == R.id.btn_reflow_menu_aA) {
			onAaClick();
		} else if (id == R.id.btn_reflow_menu_search) {
			onSearchClick();
		} else if (id == R.id.btn_reflow_menu_bookmark) {
			onBookmarkClick();
		} else if (id == R.id.btn_reflow_menu_sync) {
			onSyncClick();
		}
	}
}
