/*
 * Full-screen activity that plays one video URI taken from the launching intent's "fileRes" extra.
 * Its play/pause button and seek bar are styled from ConfigHolder's config. onCreate reads the
 * extras, binds and styles the views, loads the URI and starts playback 330 ms later. The helper
 * listener, runnable and thread classes each get this activity and work through its package fields
 * and handler. An empty URI closes the activity, and in SMIL mode so does reaching the end of the
 * clip.
 */
package com.calrovio.epub.reader.media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PulseIndicatorView;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.bridge.ConfigHolder;

public class VideoFullscreen extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnTouchListener {

	LinearLayout controller = null;
	private FrameLayout mainFrameLayout = null;
	Button playButton = null;
	VideoView videoView;
	SeekBar seekBar = null;
	int resumePosition = 0;
	boolean paused = true;
	/**
	 * Set true by startProgressThread; pausePlayback and startPlayback set it back to false.
	 */
	public boolean loading = false;
	private boolean smilMode = false;
	/**
	 * True only when the intent supplied both offset coordinates; a back press clears it before
	 * finishing.
	 */
	boolean hasSpatialOffset = false;

	/**
	 * Stays -1 if the intent had no extras; otherwise it holds "seek_to", defaulting to 0.
	 */
	int seekToPosition = -1;

	/**
	 * Percent of the video's width (spatialOffsetY: of its height) where showOverlay centres the
	 * pulse; -1 means the extra was not supplied.
	 */
	private int spatialOffsetX = -1;
	private int spatialOffsetY = -1;

	FrameLayout overlayContainer = null;
	private PulseIndicatorView overlayView = null;

	/**
	 * scheduleControlsHide queues and cancels message 1 on this handler.
	 */
	final Handler handler = new VideoHandler(this);

	/**
	 * 停止并关闭自己
	 * 
	 */
	public void stopAndClose() {
		// Playback is stopped before finish so the video does not keep running while the activity
		// closes.
		videoView.stopPlayback();
		finish();
	}

	/**
	 * 加载视频
	 * 
	 * 
	 * @param file
	 *            the uri of the video to load
	 * @return returns true on success
	 */
	private boolean loadVideo(String file) {
		// An empty URI closes the activity and returns false, so onCreate skips startPlayback; a
		// null fileRes is not equal to "" and goes on to Uri.parse.
		if ("".equals(file)) {
			stopAndClose();
			return false;
		} else {
			videoView.setVideoURI(Uri.parse(file));
		}

		return true;
	}

	/**
	 * 暂停播放
	 * 
	 */
	public void pausePlayback(int position) {
		// Any exception is caught and ignored, so a failure partway leaves the later flags and the
		// button unchanged.
		try {
			loading = false;
			videoView.pause();
			paused = true;
			// Deselecting switches the button's state list back to the play image.
			playButton.setSelected(false);
			// Only position 0 clears the remembered resume point; any other value keeps it.
			if (position == 0)
				resumePosition = 0;
		} catch (Exception ex) {
		}
	}

	/**
	 * 播放
	 * 
	 */
	public void startPlayback() {
		loading = false;
		// The button shows the pause image at once, while the actual start is delayed 330 ms
		// through VideoStartRunnable.
		playButton.setSelected(true);
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the UI thread.
		new Handler().postDelayed(new VideoStartRunnable(this), 330L);
	}

	/**
	 * 播放并指定播放位置
	 * 
	 */
	public void seekAndResume(int position) {
		setControlsShown(false);
		// Seeks first and then starts, so playback resumes from position, given in milliseconds as
		// VideoView.seekTo expects.
		videoView.seekTo(position);
		videoView.start();
	}

	/**
	 * does nothing
	 * 
	 * @param shown
	 *            whether the controls should be shown
	 */
	void setControlsShown(boolean shown) {
	}

	/**
	 * bind the java objects to the layout xml
	 * 
	 */
	private void bindViews() {
		controller = (LinearLayout) findViewById(R.id.video_controller);
		playButton = (Button) findViewById(R.id.video_play);
		seekBar = (SeekBar) findViewById(R.id.video_seekbar);

		// 设置背景
		controller.setBackgroundDrawable(ConfigHolder.getConfig().getControllerBackground());

		// 设置按钮图片
		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first matching entry, so selected or pressed shows pause
		// and any other enabled state shows play; reordering would change which image wins.
		states.addState(new int[] { android.R.attr.state_selected },
				ConfigHolder.getConfig().getPauseDrawable());
		states.addState(new int[] { android.R.attr.state_pressed },
				ConfigHolder.getConfig().getPauseDrawable());
		states.addState(new int[] { android.R.attr.state_enabled },
				ConfigHolder.getConfig().getPlayDrawable());
		playButton.setBackgroundDrawable(states);

		// 设置拖动时的图片
		seekBar.setThumb(ConfigHolder.getConfig().getSeekBarThumb());

		// 设置进度条背景
		Drawable baseBar = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable seekBarmed = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable seekBarcomplete = ConfigHolder.getConfig().getSeekBarProgress();

		// 定义进度条背景
		Drawable[] barArray = new Drawable[3];
		barArray[0] = baseBar;
		barArray[1] = seekBarmed;
		// Only the progress layer is clipped: the seek bar sets its level, and the ClipDrawable
		// reveals that fraction from the left.
		barArray[2] = new ClipDrawable(seekBarcomplete, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		LayerDrawable layerdrawable = new LayerDrawable(barArray);
		// These ids let the SeekBar find its background, secondary-progress and progress layers
		// inside the LayerDrawable.
		layerdrawable.setId(0, android.R.id.background);
		layerdrawable.setId(1, android.R.id.secondaryProgress);
		layerdrawable.setId(2, android.R.id.progress);
		seekBar.setProgressDrawable(layerdrawable);

		mainFrameLayout = (FrameLayout) findViewById(R.id.main_frame_layout);
		videoView = (VideoView) findViewById(R.id.myvideoview);
		// Completion is handled by this activity itself; prepare, touch, error, click and seek
		// events go to the separate listener classes.
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(new VideoPreparedListener(this));
		videoView.setOnTouchListener(new VideoTouchListener(this));
		videoView.setOnErrorListener(new VideoErrorListener(this));
		playButton.setOnClickListener(new VideoClickListener(this));
		seekBar.setOnSeekBarChangeListener(new VideoSeekBarListener(this));
		setRequestedOrientation(PreferenceStore
				.getScreenOrientationLock(this));
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		// consume every touch
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// On completion the controls are always shown and a hide is scheduled 3.5 s later; the bar
		// is then set to the video's duration.
		if (controller.getVisibility() != View.VISIBLE)
			controller.setVisibility(View.VISIBLE);
		scheduleControlsHide(0);
		seekBar.setProgress(videoView.getDuration());
		// In SMIL mode the activity closes as soon as the clip ends.
		if (smilMode) {
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	}

	/**
	 * hide the playback controls if playing
	 * 
	 */
	final void hideControllerIfPlaying() {
		if (videoView.isPlaying() && controller.getVisibility() == View.VISIBLE) {
			controller.setVisibility(View.GONE);
		}
	}

	/**
	 * schedule a msg in a few secs to hide the controls, unless skipDelay is 1
	 * 
	 */
	final void scheduleControlsHide(int skipDelay) {
		// Removing the pending message first makes repeated calls restart the countdown rather
		// than stack hides: calls at 0 s and 2 s give one hide at 5.5 s. skipDelay 1 only cancels.
		handler.removeMessages(1);
		if (skipDelay != 1)
			handler.sendEmptyMessageDelayed(1, 3500);
	}

	/**
	 * show a ripple animation to indicate the location of the spatial offset
	 * 
	 */
	final void showOverlay() {
		/**
		 * set up the internal pulse view and associated frame layout container.
		 */
		overlayView = new PulseIndicatorView(this);
		overlayContainer = new FrameLayout(this);
		overlayContainer.setVisibility(View.INVISIBLE);
		// Adding the container to mainFrameLayout before reading its layout params gives it
		// FrameLayout.LayoutParams, which the cast below relies on.
		mainFrameLayout.addView(overlayContainer);
		overlayContainer.addView(overlayView);

		/**
		 * calculate the pixel location of the spatial offset
		 */
		int xpx, ypx;
		int[] location = new int[2];
		// Offsets are percentages: a 800 px wide view with spatialOffsetX 25 gives 800 × 0.25 =
		// 200 px. The float cast avoids integer division, which would turn any offset below 100
		// into 0.
		xpx = (int) (videoView.getWidth() * ((float) spatialOffsetX / 100));
		ypx = (int) (videoView.getHeight() * ((float) spatialOffsetY / 100));
		videoView.getLocationOnScreen(location);

		/**
		 * position the pulse view at the spatial offset
		 */
		FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) overlayContainer
				.getLayoutParams();
		// Subtracting radius × scale centres the pulse on the point: radius 20, scale 2, xpx 200
		// and screen x 0 give leftMargin 160.
		containerParams.leftMargin = xpx
				- (int) (overlayView.radius * overlayView.scale) + location[0];
		containerParams.topMargin = ypx
				- (int) (overlayView.radius * overlayView.scale) + location[1];
		containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		overlayContainer.setLayoutParams(containerParams);

		/**
		 * start the overlay thread
		 */
		VideoControlsThread vct = new VideoControlsThread(this, 1, 5);
		// Daemon, so this thread cannot keep the process alive on its own.
		vct.setDaemon(true);
		vct.start();
	}

	/**
	 * remove the spatial offset animation
	 * 
	 */
	final void hideOverlay() {
		// Returns early when no overlay exists, so calls after the first removal do nothing.
		if (overlayView == null || overlayContainer == null)
			return;
		overlayContainer.setVisibility(View.INVISIBLE);
		mainFrameLayout.removeView(overlayContainer);
		overlayContainer.removeView(overlayView);
		// Both references are nulled so the next showOverlay builds fresh views and the guard
		// above stops a second removal.
		overlayContainer = null;
		overlayView = null;
	}

	/**
	 * start the thread
	 * 
	 */
	final void startProgressThread() {
		loading = true;
		VideoPositionThread thread = new VideoPositionThread(this);
		// Daemon, like the overlay thread, so polling never holds the process open.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		// getSize fills the current display size in pixels; the controller is stretched to the new
		// width after a rotation.
		display.getSize(size);

		FrameLayout.LayoutParams layoutP = (FrameLayout.LayoutParams) controller
				.getLayoutParams();
		layoutP.width = size.x;
		controller.setLayoutParams(layoutP);
	}

	@Override
	public void onBackPressed() {
		hasSpatialOffset = false;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_fullscreen);
		// Starts empty so an intent without extras makes loadVideo close the activity.
		String fileRes = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getString returns null when the key is absent, which loadVideo does not treat as
			// empty.
			fileRes = bundle.getString("fileRes");
			smilMode = bundle.getBoolean("smil_mode");
			seekToPosition = bundle.getInt("seek_to", 0);
			spatialOffsetX = bundle.getInt("cfi_spatial_offset_x", -1);
			spatialOffsetY = bundle.getInt("cfi_spatial_offset_y", -1);

			// Both coordinates are required; one alone leaves hasSpatialOffset false.
			if (spatialOffsetX != -1 && spatialOffsetY != -1)
				hasSpatialOffset = true;
		}
		bindViews();
		if (loadVideo(fileRes))
			startPlayback();
	}

	@Override
	protected void onNewIntent(Intent launchIntent) {
		super.onNewIntent(launchIntent);
		// setIntent makes getIntent return the new intent; without it the old extras would be read
		// below.
		setIntent(launchIntent);
		Bundle bundle = getIntent().getExtras();
		String fileRes = "";
		if (bundle != null) {
			fileRes = bundle.getString("fileRes");
		}
		// Only the URI is reloaded: SMIL mode, seek and offset extras are not reread, and
		// startPlayback is not called.
		loadVideo(fileRes);
	}
}
