/*
 * Popup control bar for read-along audio: it inflates previous, play, stop, next and escape
 * buttons plus a skip checkbox and a volume bar, and forwards each press to a ReaderControl set
 * through setController. The constructor inflates and wires the views, then paints the buttons for
 * the given PlaybackState, and updateForState can be called again as playback changes. showAt
 * first displays the popup off-screen and hands final placement to a delayed PopupPositionTask.
 * Presses take effect only while the controller reports control enabled, and dismissal is reported
 * back to the controller.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.highlight.PopupWindowBase;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;

public class MediaOverlayMenu extends PopupWindowBase implements
		View.OnClickListener, PopupWindow.OnDismissListener {
	/**
	 * Layout variant chosen by the caller: 1 gives full controls whose icons follow the state, 2
	 * leaves only play and stop usable, and any other value gets no enabling or icon changes.
	 */
	private int mode = 0;

	private Button prevButton = null;
	private Button playButton = null;
	private Button stopButton = null;
	private Button nextButton = null;
	private Button escapeButton = null;
	private CheckBox skipCheckBox = null;
	private SeekBar volumeSeekBar = null;
	private int maxVolume = 0;
	private int volume = 0;
	private boolean skipChecked = false;

	private LayoutInflater inflater;
	View menuView;

	ReaderControl controller;

	public MediaOverlayMenu(int mode, Context context, int maxVolume, int volume,
			boolean skipEnable, PlaybackState state) {
		super(context);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must come after inflater is set and before initViews, which looks up every control
		// inside menuView.
		inflateMenu(R.layout.epub_context_top_media_overlay_menu);

		this.mode = mode;
		this.maxVolume = maxVolume;
		this.volume = volume;
		this.skipChecked = skipEnable;

		initViews();
		updateForState(state);
	}

	private void initViews() {
		prevButton = (Button) menuView.findViewById(R.id.btn_prev);
		playButton = (Button) menuView.findViewById(R.id.btn_play);
		stopButton = (Button) menuView.findViewById(R.id.btn_stop);
		nextButton = (Button) menuView.findViewById(R.id.btn_next);
		escapeButton = (Button) menuView.findViewById(R.id.btn_escape);
		skipCheckBox = (CheckBox) menuView.findViewById(R.id.checkbox_skip);

		prevButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		escapeButton.setOnClickListener(this);
		skipCheckBox.setOnClickListener(this);

		volumeSeekBar = (SeekBar) menuView.findViewById(R.id.seekbar_volume);
		// The bar's range is 0 to maxVolume, so progress values later sent to the controller use
		// the same units as the volume given here.
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(volume);
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));

		skipCheckBox.setChecked(skipChecked);

		// Mode 2 only allows play/stop
		if (mode == 2) {
			// Stop starts disabled here; updateForState enables it once the state is PLAYING.
			prevButton.setEnabled(false);
			playButton.setEnabled(true);
			stopButton.setEnabled(false);
			nextButton.setEnabled(false);
			escapeButton.setEnabled(false);
			skipCheckBox.setEnabled(false);
		}
	}

	private void resetState() {
	}

	private void onPrevClick() {
		controller.playPrevious();
	}

	private void onPlayClick() {
		controller.togglePlay();
	}

	private void onStopClick() {
		controller.stopPlayback();
	}

	private void onNextClick() {
		controller.playNext();
	}

	private void onEscapeClick() {
		controller.escapeMediaOverlay();
	}

	private void onSkipToggle() {
		controller.setSkipEnabled(skipCheckBox.isChecked());
	}

	/**
	 * Called from the constructor when only inflater is set; the inflated view becomes the popup
	 * content and is kept in menuView for lookups and measuring.
	 */
	public void inflateMenu(int resourceId) {
		menuView = (ViewGroup) inflater.inflate(resourceId, null);
		menuView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(menuView);
	}

	/**
	 * Placement takes two steps: the off-screen show at twice the parent's width, then, 70 ms
	 * later, a PopupPositionTask that reads the measured menuView and moves the popup below the
	 * parent, using the screen location and screen height captured here.
	 */
	public void showAt(View parent, BookInfo info, int minusWidth) {
		resetState();
		preparePopup();

		final int[] location = new int[2];
		parent.getLocationOnScreen(location);
		final int screenHeight = DeviceUtils.getScreenSize(context).y;
		// Show off-screen first so the content gets measured, then reposition
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
				parent.getWidth()*2, 0);

		// The Handler binds to the calling thread's looper, so showAt must run on a thread that
		// has one, normally the UI thread.
		new Handler().postDelayed(
				new PopupPositionTask(this, location, parent, minusWidth,
						screenHeight), 70);
	}

	/**
	 * Must be called before the user can press anything, because onClick and the volume listener
	 * use controller without a null check.
	 */
	public void setController(ReaderControl controller) {
		setOnDismissListener(this);
		this.controller = controller;
	}

	/**
	 * Mode 1 only swaps icons: PLAYING shows every control active, PAUSED and STOPPED grey out
	 * previous, next and escape, and stop is greyed out only when STOPPED. Mode 2 also toggles
	 * enabled so exactly one of play and stop works, and leaves both untouched for PAUSED.
	 */
	public void updateForState(PlaybackState state) {
		if (mode == 1) {
			if (state == PlaybackState.PLAYING) {
				prevButton
						.setBackgroundResource(R.drawable.audio_play_icon_backward);
				playButton
						.setBackgroundResource(R.drawable.audio_play_icon_pause);
				stopButton
						.setBackgroundResource(R.drawable.audio_play_icon_stop);
				nextButton
						.setBackgroundResource(R.drawable.audio_play_icon_forward);
				escapeButton
						.setBackgroundResource(R.drawable.audio_play_icon_escape);
			} else if (state == PlaybackState.PAUSED) {
				prevButton
						.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
				playButton
						.setBackgroundResource(R.drawable.audio_play_icon_play);
				stopButton
						.setBackgroundResource(R.drawable.audio_play_icon_stop);
				nextButton
						.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
				escapeButton
						.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
			} else if (state == PlaybackState.STOPPED) {
				prevButton
						.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
				playButton
						.setBackgroundResource(R.drawable.audio_play_icon_play);
				stopButton
						.setBackgroundResource(R.drawable.audio_play_icon_stop_disable);
				nextButton
						.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
				escapeButton
						.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
			}
		} else if (mode == 2) {
			prevButton
					.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
			nextButton
					.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
			escapeButton
					.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
			skipCheckBox
					.setBackgroundResource(R.drawable.audio_play_btn_skip_off);

			if (state == PlaybackState.PLAYING) {
				playButton
						.setBackgroundResource(R.drawable.audio_play_icon_play_disable);
				stopButton
						.setBackgroundResource(R.drawable.audio_play_icon_stop);
				playButton.setEnabled(false);
				stopButton.setEnabled(true);
			} else if (state == PlaybackState.STOPPED) {
				playButton
						.setBackgroundResource(R.drawable.audio_play_icon_play);
				stopButton
						.setBackgroundResource(R.drawable.audio_play_icon_stop_disable);
				playButton.setEnabled(true);
				stopButton.setEnabled(false);
			}
		}
	}

	/**
	 * Called by the reader once playback has started: the popup closes, so it does not stay over
	 * the page while the read-along highlight moves (the reader hides its top panel as well).
	 */
	public void startPlayback() {
		if (isShowing()) {
			dismiss();
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	@Override
	protected void onPrepareShow() {
	}

	@Override
	public void onClick(View v) {
		// Presses are dropped while the controller reports control disabled, though the skip
		// checkbox still flips its checked state on screen.
		if (controller.isControlEnabled()) {
			int viewId = v.getId();

			if (viewId == R.id.btn_prev) {
				onPrevClick();
			} else if (viewId == R.id.btn_play) {
				onPlayClick();
			} else if (viewId == R.id.btn_stop) {
				onStopClick();
			} else if (viewId == R.id.btn_next) {
				onNextClick();
			} else if (viewId == R.id.btn_escape) {
				onEscapeClick();
			} else if (viewId == R.id.checkbox_skip) {
				onSkipToggle();
			}
		}
	}

	@Override
	public void onDismiss() {
		// The null check covers a dismissal before setController has been called.
		if (controller != null)
			controller.onMenuDismissed();
	}

}
