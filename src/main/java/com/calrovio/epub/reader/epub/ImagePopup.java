/*
 * Shows one book image full screen in a zoomable view, or steps through a list of images. onCreate
 * binds the views and icons, then reads the intent extras, which decide whether the prev, next and
 * exit controls appear. It then registers a receiver that closes the popup on an
 * "image_popup_finish" broadcast and loads the first image. A position extra other than -1 selects
 * list mode, where each image path is the OPF directory plus a list entry. Otherwise the single
 * source is shown, either a file path or a base64 data URI. The exit button hands the current
 * index back to the caller as the activity result.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.ImageZoomView;
import com.calrovio.epub.reader.custom.ReadyListener;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class ImagePopup extends Activity implements View.OnClickListener, ReadyListener {

	protected Context context;

	private FrameLayout contentsLayout = null;
	private ImageZoomView imageZoomView = null;

	private LinearLayout closeMenu = null;
	private ImageView closeButton = null;
	private ImageView exitButton = null;
	private ImageView prevButton = null;
	private ImageView nextButton = null;

	private String bookId = "";

	private int epubFormat = -1;
	private String epubFileName = "";
	private String drmId = "";
	private String drmVersion = "";

	private String opfDir = "";
	private String imageFileSrc = "";
	private boolean fromImageList = false;
	/**
	 * Relative image paths from the intent; null when the extra is absent, which is only safe
	 * while fromImageList is false.
	 */
	private ArrayList imageList = null;
	/**
	 * Stays -1 in single-image mode; in list mode it is the index of the image now shown.
	 */
	private int imagePosition = -1;

	private Toast toast = null;

	// BroadcastReceiver 생성.
	BroadcastReceiver finishReceiver = new ImagePopupFinishReceiver(this);

	private void setControlsVisible(boolean visible) {
		if (visible) {
			exitButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);

			// formats 2 and 3 swap the order and icons of the prev/next buttons
			if (fromImageList && (epubFormat == 2 || epubFormat == 3)) {
				// Removing and re-adding the buttons puts next before prev and exit last; the
				// icons are swapped as well, so each button keeps its click handler but shows the
				// other arrow.
				closeMenu.removeView(prevButton);
				closeMenu.removeView(nextButton);
				closeMenu.removeView(exitButton);

				closeMenu.addView(nextButton);
				closeMenu.addView(prevButton);
				closeMenu.addView(exitButton);

				prevButton.setImageDrawable(ConfigHolder.getConfig().getNextIcon());
				nextButton.setImageDrawable(ConfigHolder.getConfig().getPrevIcon());
			}
		} else {
			exitButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();

		// String extras that are missing come back null and replace the "" defaults.
		bookId = intent.getStringExtra("intent_book_id");

		epubFormat = intent.getIntExtra("intent_epub_format", -1);
		epubFileName = intent.getStringExtra("intent_epub_file_name");
		drmId = intent.getStringExtra("intent_drm_id");
		drmVersion = intent.getStringExtra("intent_drm_version");

		opfDir = intent.getStringExtra("intent_opf_dir");
		imageFileSrc = intent.getStringExtra("intent_image_file_src");
		imageList = intent.getStringArrayListExtra("intent_image_list");
		imagePosition = intent.getIntExtra("intent_image_position", -1);
		// Any value other than -1 turns on list mode, including other negative values.
		if (imagePosition == -1) {
			fromImageList = false;
		} else {
			fromImageList = true;
		}

		// Needs the buttons bound by initViews, which is why onCreate calls initViews first.
		setControlsVisible(fromImageList);
	}

	private void initViews() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		contentsLayout = (FrameLayout) findViewById(R.id.contents_layout);
		// Background value 2 uses the gray resource; any other value is mapped to a theme color.
		if (PreferenceStore.getBookBackground(context) == 2) {
			contentsLayout.setBackgroundResource(R.color.gray);
		} else {
			contentsLayout.setBackgroundColor(DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context)));
		}
		if (!Build.BRAND.equals("Jide")) {
			contentsLayout.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}

		// 닫기 버튼
		closeMenu = (LinearLayout) findViewById(R.id.close_menu);
		closeMenu.setVisibility(View.VISIBLE);
		closeButton = (ImageView) findViewById(R.id.close_popup);
		closeButton.setOnClickListener(this);
		// In restricted mode at night the close button is hidden, but the back key still closes
		// the popup.
		if (AppConfig2.restrictedMode && ReaderState.isNightMode) {
			closeButton.setVisibility(View.INVISIBLE);
		}

		exitButton = (ImageView) findViewById(R.id.exit_and_move);
		exitButton.setOnClickListener(this);

		prevButton = (ImageView) findViewById(R.id.prev_img);
		prevButton.setOnClickListener(this);

		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setOnClickListener(this);

		closeButton.setImageDrawable(ConfigHolder.getConfig().getCloseIcon());
		exitButton.setImageDrawable(ConfigHolder.getConfig().getMoveIcon());
		prevButton.setImageDrawable(ConfigHolder.getConfig().getPrevIcon());
		nextButton.setImageDrawable(ConfigHolder.getConfig().getNextIcon());

		// 이미지 줌뷰
		imageZoomView = (ImageZoomView) findViewById(R.id.image_zoom);
		imageZoomView.setOnClickListener(this);
		imageZoomView.setOnActionListener(this);

		// The stored orientation lock value is passed straight through as the requested
		// orientation.
		setRequestedOrientation(PreferenceStore.getScreenOrientationLock(context));
	}

	private void registerFinishReceiver() {
		// Applies the saved screen brightness to this window.
		DeviceUtils.setBrightness(context, PreferenceStore.getScreenBright(context));

		IntentFilter filter = new IntentFilter();
		filter.addAction("image_popup_finish");
		// Registered here and unregistered in onDestroy.
		registerReceiver(finishReceiver, filter);
	}

	final void closePopup() {
		finish();
	}

	private void toggleCloseMenu() {
		// Starts VISIBLE from initViews, so the first tap on the image hides the menu.
		if (closeMenu.getVisibility() == View.GONE) {
			closeMenu.setVisibility(View.VISIBLE);
		} else {
			closeMenu.setVisibility(View.GONE);
		}
	}

	private void returnResult() {
		Intent intent = new Intent();
		// Lets the caller jump to the image the user was viewing.
		intent.putExtra("intent_index", imagePosition);
		setResult(RESULT_OK, intent);

		closePopup();
	}

	private void showPrevImage() {
		// Moves first, then clamps: at index 0 the position becomes -1, a toast is shown, it is
		// reset to 0, and nothing is reloaded.
		imagePosition--;
		if (imagePosition < 0) {
			Alerts.showToast(context, R.string.msg_image_first);
			imagePosition = 0;
			return;
		}

		loadCurrentImage();
	}

	private void showNextImage() {
		imagePosition++;
		// With 5 images at index 4, the position becomes 5, a toast is shown, and it is clamped
		// back to 4.
		if (imagePosition >= imageList.size()) {
			Alerts.showToast(context, R.string.msg_image_last);
			imagePosition = imageList.size() - 1;
			return;
		}

		loadCurrentImage();
	}

	private void loadCurrentImage() {
		// Any exception while resolving or decoding is swallowed, so the view keeps whatever image
		// it already had.
		try {
			String src;
			if (fromImageList) {
				// Plain string concatenation, so the directory must already end with a separator.
				String path = opfDir + imageList.get(imagePosition);
				File file = new File(path);
				src = Uri.fromFile(file).toString();
			} else {
				src = imageFileSrc;
			}
			Bitmap bitmap;
			if (!src.startsWith("data:image/")) {
				String fullpath;
				String filepath;

				if (!src.substring(0, "file://".length()).equals("file://")) {
					fullpath = "file://" + src;
				} else {
					fullpath = src;
				}
				filepath = FileUtil.resolveSdcardPath(context, fullpath, opfDir);
				String[] res = ReaderUtil.splitPathAndName(filepath);
				// The path is split into directory and name, then passed with the book's DRM
				// identifiers to the shared loader.
				bitmap = ReaderUtil.loadBookCover(context, res[0], res[1], epubFileName, drmId, drmVersion, bookId);
			} else {
				// the base64 payload follows the first comma of the data URI
				String base64 = src.substring(src.indexOf(',') + 1);
				byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}

			// A null result keeps the previous image; resetZoom makes each new image start
			// unzoomed.
			if (bitmap != null) {
				imageZoomView.setImageBitmap(bitmap);
				imageZoomView.resetZoom();
			}
		} catch (Exception e) {
		}
	}

	// ReadyListener 구현.
	@Override
	public void onReady() {
		// Called back by ImageZoomView, which was given this activity as its action listener.
		closePopup();
	}

	// Back 키 처리.
	@Override
	public void onBackPressed() {
		closePopup();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.image_zoom) {
			toggleCloseMenu();

		} else if (id == R.id.close_popup) {
			closePopup();

		} else if (id == R.id.exit_and_move) {
			returnResult();

		} else if (id == R.id.prev_img) {
			showPrevImage();

		} else if (id == R.id.next_img) {
			showNextImage();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.epub_image_popup);
		context = this;

		// 화면 구성 초기화.
		initViews();

		readIntentExtras();

		// BroadcastReceiver 등록.
		registerFinishReceiver();

		loadCurrentImage();
	}

	// 이미지 객체 해제 & Receiver 제거.
	@Override
	protected void onDestroy() {
		// Recycles the view's image before the activity is torn down.
		DeviceUtils.recycleImageView(imageZoomView);

		super.onDestroy();

		try {
			// unregisterReceiver throws if the receiver is not registered; the catch ignores that.
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) { // 볼륨 키 처리
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Consuming the volume keys here stops them reaching the default handling, so they do
			// nothing in this popup.
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
