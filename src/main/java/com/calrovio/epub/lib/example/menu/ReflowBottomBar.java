/*
 * Builds the bottom bar of the reflowable reader: chapter title, page counter, seek bar, an
 * orientation-lock toggle and previous and next page-stack buttons. The hosting Context also
 * serves as the SeekListener. It receives the seek bar at construction and the button clicks
 * afterwards. The reader pushes state in through updatePageInfo and setPageStackButtons, and
 * showMessage shows short-lived text through a single reused Toast.
 */
package com.calrovio.epub.lib.example.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.reader.app.R;

public class ReflowBottomBar implements View.OnClickListener {
	private Context context = null;

	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout bar = null;
	private ToggleButton orientationLockToggle = null;
	private Button pageStackPrevButton = null;
	private Button pageStackNextButton = null;
	private TextView    tocTitle = null;
	private TextView    pageNumberText = null;
	private SeekListener listener = null;
	private Toast toast = null;

	public ReflowBottomBar(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		// A Context that is not a SeekListener fails here with ClassCastException, before any view
		// is built.
		this.listener = (SeekListener) context;
		initView();
	}

	/**
	 * Reads the platform dimension navigation_bar_height. When the identifier is not found, the
	 * result is 0 and the bar sits at the bottom edge.
	 */
	private int getNavigationBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void initView() {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bar = (LinearLayout) inflater.inflate(R.layout.example_reflow_bottom_bar, null);
		bar.setVisibility(View.GONE);
		container.addView(bar);

		// orientation lock toggle
		orientationLockToggle = (ToggleButton) bar.findViewById(R.id.btn_reflow_menu_orientation_lock);
		orientationLockToggle.setOnClickListener(this);
		// page stack prev button
		pageStackPrevButton = (Button) bar.findViewById(R.id.btn_reflow_page_stack_prev);
		pageStackPrevButton.setOnClickListener(this);
		// Both page-stack buttons start disabled until setPageStackButtons reports a stack that is
		// not empty.
		pageStackPrevButton.setEnabled(false);
		// page stack next button
		pageStackNextButton = (Button) bar.findViewById(R.id.btn_reflow_page_stack_next);
		pageStackNextButton.setOnClickListener(this);
		pageStackNextButton.setEnabled(false);
		
		tocTitle = (TextView)bar.findViewById(R.id.toc_title);
		pageNumberText = (TextView)bar.findViewById(R.id.page_number_in_spine);
		
		// seekbar
		SeekBar seekBar = (SeekBar)bar.findViewById(R.id.seekbar_page_navi);
		
		// The SeekBar is handed to the listener to manage; this class keeps no reference to it.
		listener.bindSeekBar(seekBar);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
		layoutParams.bottomMargin = getNavigationBarHeight(context);
		layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

		layoutParams.gravity = Gravity.BOTTOM;

		bar.setLayoutParams(layoutParams);
	}

	private void onOrientationLockToggle() {
		// Reads the toggle state after the tap, because ToggleButton flips before it calls the
		// click listener.
		listener.setSeekEnabled(orientationLockToggle.isChecked());
	}

	private void onPrevPageClick() {
		listener.showControls();
	}

	private void onNextPageClick() {
		listener.hideControls();
	}

	public void show() {
		bar.setVisibility(View.VISIBLE);
	}

	/**
	 * Each button is labelled with its count and enabled only when its size is positive. Sizes 3
	 * and 0 give an enabled "Page Stack\nPrev - 3" and a disabled next button that keeps its old
	 * label.
	 */
	public void setPageStackButtons(int pageStackPrevSize, int pageStackNextSize) {
		if (pageStackPrevSize > 0) {
			pageStackPrevButton.setText("Page Stack\nPrev - " + pageStackPrevSize);
			pageStackPrevButton.setEnabled(true);
		} else {
			pageStackPrevButton.setEnabled(false);
		}

		if (pageStackNextSize > 0) {
			pageStackNextButton.setText("Page Stack\nNext - " + pageStackNextSize);
			pageStackNextButton.setEnabled(true);
		} else {
			pageStackNextButton.setEnabled(false);
		}
	}
	
	public void updatePageInfo(String title, int spineIndex, int pageId, int pageNumber, int pageSize, int pageStackPrevSize, int pageStackNextSize) {
		tocTitle.setText(title);
		// Shows pageNumber unchanged, with no offset added; 5 and 120 display as "5/120".
		pageNumberText.setText((pageNumber)+"/"+pageSize);
		setPageStackButtons(pageStackPrevSize, pageStackNextSize);
	}

	public void showMessage(String message1, String message2) {
		// Toast message
		String message = message1 + " / " + message2;
		// The Toast is created on the first call and reused after that. A new message therefore
		// replaces the text of the toast on screen instead of queuing another toast.
		if(toast == null) {
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			// The toast is centred vertically and shifted 100 pixels down from the centre.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 100);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	public void hide() {
		bar.setVisibility(View.GONE);
	}


	@Override
	public void onClick(View src) {
		// Compares views by reference, so only the three views found in initView are handled.
		if(src == orientationLockToggle) {
			onOrientationLockToggle();
		} else if(src == pageStackPrevButton) {
			onPrevPageClick();
		} else if(src == pageStackNextButton) {
			onNextPageClick();
		}
	}

}
