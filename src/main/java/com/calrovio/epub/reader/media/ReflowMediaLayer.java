/*
 * Places an audio or video player over a reflowed book page at the box given by mediaInfo, which
 * must be filled in before attach() is called. The constructor stores the page geometry and the
 * web view and inflates an empty root container. attach() then adds either audio or video controls
 * to that container and sizes it. Starting playback only marks the play button and posts a start
 * task 330 ms later, and the polling threads are what set the running flags. Video plays either
 * inline in a VideoView or through a fullscreen activity or the scroll page's handler, and a
 * pending seek and spatial offset are passed along once and then cleared.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.reader.epub.ReflowWebViewBase;
import com.calrovio.epub.reader.highlight.PositionedLayout;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.model.MediaInfo;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;

public class ReflowMediaLayer extends PositionedLayout implements
		View.OnClickListener {

	Context context = null;
	public MediaInfo mediaInfo = new MediaInfo();

	private LayoutInflater inflater = null;
	public ReflowMediaLayer rootLayout = null;
	/**
	 * Compared against 3 when choosing which base dimension is multiplied by scale or spanScale.
	 */
	int layoutType = 1;

	private int baseWidth = 0;
	private int baseHeight = 0;

	public int scale = 0;
	private String resourceName = "";

	/**
	 * Page configuration read once at construction; the layout and offset code reads
	 * PreferenceStore again each time instead of using this copy.
	 */
	private int pageConfig = 2;

	int audioPosition = 0;
	int videoPosition = 0;
	int pendingAudioSeek = 0;
	int pendingVideoSeek = 0;
	/**
	 * A true value means the last halt was a stop rather than a pause; pauseAudio and pauseVideo
	 * set it to false.
	 */
	boolean audioStopped = true;
	boolean videoStopped = true;
	public boolean audioRunning = false;
	public boolean videoRunning = false;

	// video media
	VideoView videoView = null;
	LinearLayout videoController = null;
	Button videoPlayButton = null;
	private ImageView videoFullscreenButton = null;
	SeekBar videoSeekBar = null;
	// the video view's player, handed over when the video is prepared
	MediaPlayer videoPlayer = null;

	// audio media
	public MediaPlayer audioPlayer = new MediaPlayer();
	public MediaPlayer secondaryPlayer = null;
	Button audioPlayButton = null;
	private ImageView audioStopButton = null;
	SeekBar audioSeekBar = null;

	public ReflowWebViewBase webView = null;

	private int spanScale = 0;
	private int extraOffsetX = 0;
	private int extraOffsetY = 0;

	/**
	 * Set by seekVideoAt and seekAndStartAudio; openVideo clears it after it has copied the
	 * pending video seek into the fullscreen intent.
	 */
	public boolean seekPending = false;
	/**
	 * -1 means no spatial offset was parsed; openVideo restores this value after sending it.
	 */
	private int cfiOffsetX = -1;
	private int cfiOffsetY = -1;

	boolean disabled = false;
	boolean smilMode = false;

	public ReflowMediaLayer(Context context, int base_width, int base_height,
			String res_name, int scale_factor, int layout_type, int span_scale,
			int extra_offsetX, int extra_offsetY, ReflowWebViewBase webview) {
		super(context);

		this.context = context;
		this.baseWidth = base_width;
		this.baseHeight = base_height;
		this.resourceName = res_name;
		this.scale = scale_factor;
		this.layoutType = layout_type;
		this.spanScale = span_scale;
		this.extraOffsetX = extra_offsetX;
		this.extraOffsetY = extra_offsetY;
		this.webView = webview;
		// Cached here so resumePlayback, viewTouched and openVideo use the value from construction
		// time.
		this.pageConfig = PreferenceStore.getPageConfig(this.context);

		// Should follow above initialize
		this.initRootLayout();
	}

	/**
	 * Field initializers run before the constructor body, so the handler exists before any
	 * controls are added.
	 */
	final Handler handler = new ReflowHandler(this);

	/**
	 * Used by LayoutInflater when the root layout XML is inflated. It leaves context, inflater and
	 * webView null, so that instance only serves as a container for the views added to it.
	 */
	public ReflowMediaLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initRootLayout() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's root element must itself be a ReflowMediaLayer, or this cast fails.
		rootLayout = (ReflowMediaLayer) inflater.inflate(
				R.layout.selection_reflow_media_layer, null);
	}

	/**
	 * Adds the controls before sizing, because both steps read the root layout's params.
	 */
	public void attach() {
		addMediaControls();

		updateRootLayoutSize();
	}

	private void addMediaControls() {
		// Any type other than "video" or "audio" adds nothing. A null type throws here.
		if (mediaInfo.type.equals("video")) {
			// video
			addVideoControls();
			return;

		}

		if (mediaInfo.type.equals("audio")) {
			// audio
			addAudioControls();
			return;
		}
	}

	private void updateRootLayoutSize() {

		ViewGroup.LayoutParams size = rootLayout.getLayoutParams();
		// Example: base 300x400, scale 2, layoutType 1, config 2 gives width 600 and height 400.
		// With config 4 and layoutType 1 the height is multiplied by spanScale and the width stays
		// at the base.
		if (PreferenceStore.getPageConfig(context) == 4
				&& this.layoutType != 3) {
			if (this.layoutType == 3) {
				size.height = baseHeight;
				size.width = baseWidth * spanScale;
			} else {
				size.height = baseHeight * spanScale;
				size.width = baseWidth;
			}
		} else {
			if (this.layoutType == 3) {
				size.height = baseHeight * scale;
				size.width = baseWidth;
			} else {
				size.height = baseHeight;
				size.width = baseWidth * scale;
			}
		}

		rootLayout.setLayoutParams(size);
	}

	private void addAudioControls() {
		LinearLayout audioLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_reflow_media_audio, null);
		rootLayout.addView(audioLayout);

		PositionedLayoutParams param = (PositionedLayoutParams) audioLayout
				.getLayoutParams();

		// Only config 4 with a layoutType other than 3 shifts the box, moving it down by
		// extraOffsetY. Every other case places it at the media's own left and top.
		if (PreferenceStore.getPageConfig(context) == 4
				&& this.layoutType != 3) {
			if (this.layoutType == 3) {
				param.offsetX = mediaInfo.left + extraOffsetX;
				param.offsetY = mediaInfo.top;
			} else {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top + extraOffsetY;
			}
		} else {
			if (this.layoutType == 3) {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top;
			} else {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top;
			}
		}
		// A value of 1 gives the controls zero size, so the audio can still be driven through the
		// methods while nothing shows.
		if (mediaInfo.hideControls == 1) {
			param.width = 0;
			param.height = 0;
		} else {
			param.width = mediaInfo.width;
			param.height = mediaInfo.height;
		}

		audioLayout.setLayoutParams(param);

		audioPlayButton = (Button) audioLayout.findViewById(R.id.audio_play);
		audioStopButton = (ImageView) audioLayout.findViewById(R.id.audio_stop);
		audioSeekBar = (SeekBar) audioLayout.findViewById(R.id.audio_seekbar);

		// StateListDrawable uses the first state that matches, so the pause icon has to be added
		// before the play icon. Otherwise an enabled, selected button would still show play.
		StateListDrawable d1 = new StateListDrawable();
		d1.addState(new int[] { android.R.attr.state_selected }, ConfigHolder
				.getConfig().getPauseDrawable());
		d1.addState(new int[] { android.R.attr.state_pressed }, ConfigHolder
				.getConfig().getPauseDrawable());
		d1.addState(new int[] { android.R.attr.state_enabled }, ConfigHolder
				.getConfig().getPlayDrawable());

		audioPlayButton.setBackgroundDrawable(d1);
		audioStopButton.setBackgroundDrawable(ConfigHolder.getConfig().getStopDrawable());
		audioSeekBar.setThumb(ConfigHolder.getConfig().getSeekBarThumb());

		Drawable d2 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable d3 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable d4 = ConfigHolder.getConfig().getSeekBarProgress();

		// The three layers map to the background, secondary progress and progress ids. The
		// progress image is clipped from the left so it grows horizontally with the progress
		// level.
		Drawable[] layers = { d2, d3, new ClipDrawable(d4, Gravity.LEFT,
				ClipDrawable.HORIZONTAL) };
		LayerDrawable seek_bar_layer_drawable = new LayerDrawable(layers);
		seek_bar_layer_drawable.setId(0, android.R.id.background);
		seek_bar_layer_drawable.setId(1, android.R.id.secondaryProgress);
		seek_bar_layer_drawable.setId(2, android.R.id.progress);
		audioSeekBar.setProgressDrawable(seek_bar_layer_drawable);

		Uri uri;
		uri = FileUtil.parseUri(mediaInfo.src);

		// MediaPlayer.create returns null when the source can't be prepared. In that case no
		// listeners are attached, and the file is reported only when the app config, bookmark mode
		// and a registered listener all allow it.
		audioPlayer = MediaPlayer.create(context, uri);

		if (audioPlayer == null) {
			if (AppConfig2.reportMissingMedia && ReaderState.isBookmarkMode
					&& ContentListenerHolder.getListener() != null) {
				ContentListenerHolder.dispatchFile(mediaInfo.src);
			}
			return;
		}
		audioPlayer
				.setOnErrorListener(new ErrorDelegateListener(
						this));
		audioPlayer
				.setOnCompletionListener(new CompletionListener(
						this));
		audioPlayButton
				.setOnClickListener(new PlayPauseClickListener(
						this));
		if (audioPlayer != null) {
			// Duration is in milliseconds, so seek bar progress maps directly to player positions.
			audioSeekBar.setMax(audioPlayer.getDuration());
			audioSeekBar.setProgress(0);
			audioStopButton
					.setOnClickListener(new ResetClickListener(
							this));
			audioSeekBar
					.setOnSeekBarChangeListener(new SeekBarListener(
							this));
			audioPlayButton
					.setOnTouchListener(new FirstTouchListener(
							this));
			audioStopButton
					.setOnTouchListener(new SecondTouchListener(
							this));
			audioSeekBar
					.setOnTouchListener(new ThirdTouchListener(
							this));
		}

	}

	/**
	 * Mode 0 also resets the saved position to the start. Any other mode, such as the -1 used by
	 * releaseAudio, keeps it. Any exception is ignored, so a call made before the controls exist
	 * returns quietly.
	 */
	public void stopAudio(int mode) {
		try {
			audioRunning = false;
			audioPlayer.stop();
			audioStopped = true;
			audioPlayButton.setSelected(false);

			if (mode == 0) {
				audioPosition = 0;
			}

		} catch (Exception ex1) {

		}

	}

	/**
	 * In page mode 4 the offset string is "x:y" and each part is truncated. For example,
	 * "12.7:30.2" gives 12 and 30. An empty string leaves the -1 defaults in place.
	 */
	public void seekVideoAt(int position, int pageMode, String spatialOffset) {
		seekPending = true;
		pendingVideoSeek = position;
		if (pageMode == 4) {
			// offset is given as "x:y"
			if (spatialOffset.length() > 0) {
				String[] offsets = spatialOffset.split(":");
				cfiOffsetX = (int) Float.parseFloat(offsets[0]);
				cfiOffsetY = (int) Float.parseFloat(offsets[1]);
			}
			startFullscreenVideo();
		} else {
			startVideoInline();
		}
	}

	private void addVideoControls() {
		LinearLayout videoLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_reflow_media_video, null);
		rootLayout.addView(videoLayout);

		PositionedLayoutParams param = (PositionedLayoutParams) videoLayout
				.getLayoutParams();

		if (PreferenceStore.getPageConfig(context) == 4
				&& this.layoutType != 3) {
			if (this.layoutType == 3) {
				param.offsetX = mediaInfo.left + extraOffsetX;
				param.offsetY = mediaInfo.top;
			} else {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top + extraOffsetY;
			}
		} else {
			if (this.layoutType == 3) {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top;
			} else {
				param.offsetX = mediaInfo.left;
				param.offsetY = mediaInfo.top;
			}
		}

		param.width = mediaInfo.width;
		param.height = mediaInfo.height;

		videoLayout.setLayoutParams(param);
		videoLayout.setVisibility(View.VISIBLE);

		videoView = (VideoView) videoLayout.findViewById(R.id.reflow_video);
		videoController = (LinearLayout) videoLayout
				.findViewById(R.id.video_controller);
		videoPlayButton = (Button) videoLayout.findViewById(R.id.video_play);
		videoFullscreenButton = (ImageView) videoLayout
				.findViewById(R.id.video_fullscreen);
		videoSeekBar = (SeekBar) videoLayout.findViewById(R.id.video_seekbar);

		videoController.setBackgroundDrawable(ConfigHolder.getConfig().getControllerBackground());
		StateListDrawable d1 = new StateListDrawable();
		d1.addState(new int[] { android.R.attr.state_selected }, ConfigHolder
				.getConfig().getPauseDrawable());
		d1.addState(new int[] { android.R.attr.state_pressed }, ConfigHolder
				.getConfig().getPauseDrawable());
		d1.addState(new int[] { android.R.attr.state_enabled }, ConfigHolder
				.getConfig().getPlayDrawable());

		videoPlayButton.setBackgroundDrawable(d1);
		videoFullscreenButton.setBackgroundDrawable(ConfigHolder.getConfig()
				.getFullscreenDrawable());
		videoSeekBar.setThumb(ConfigHolder.getConfig().getSeekBarThumb());

		Drawable d2 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable d3 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable d4 = ConfigHolder.getConfig().getSeekBarProgress();

		Drawable[] layers = { d2, d3, new ClipDrawable(d4, Gravity.LEFT,
				ClipDrawable.HORIZONTAL) };
		LayerDrawable seek_bar_layer_drawable = new LayerDrawable(layers);
		seek_bar_layer_drawable.setId(0, android.R.id.background);
		seek_bar_layer_drawable.setId(1, android.R.id.secondaryProgress);
		seek_bar_layer_drawable.setId(2, android.R.id.progress);
		videoSeekBar.setProgressDrawable(seek_bar_layer_drawable);

		// With config 4 and a layoutType other than 3, the inline play button and seek bar are
		// hidden and no path is set on the view. Playback then goes through the fullscreen route
		// from the fullscreen button.
		if (PreferenceStore.getPageConfig(context) == 4
				&& this.layoutType != 3) {
			videoPlayButton.setVisibility(View.INVISIBLE);
			videoSeekBar.setVisibility(View.INVISIBLE);
		}

		videoView.setBackgroundColor(Color.BLACK);
		this.loadVideoPoster(true);

		String videoPathWithScheme;
		String videoPath = "";
		// With the default loader, the source is resolved against the resource name into a local
		// path. Any other loader gets the source string unchanged.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			videoPath = FileUtil.resolveSdcardPath(context,
					mediaInfo.src, resourceName);
		} else {
			videoPath = mediaInfo.src;
		}

		videoPathWithScheme = videoPath;

		videoView
				.setOnErrorListener(new ErrorNotifyListener(
						this));
		if (PreferenceStore.getPageConfig(context) != 4) {
			videoView.setVideoPath(videoPathWithScheme);
		}
		videoView
				.setOnPreparedListener(new VideoPreparedListener2(
						this));
		videoView
				.setOnCompletionListener(new ReflowCompletionListener(
						this));
		videoView
				.setOnTouchListener(new ReflowControlsTouchListener(
						this));

		videoPlayButton
				.setOnClickListener(new ReflowPlayClickListener(
						this));
		videoFullscreenButton.setOnClickListener(this);
		videoSeekBar
				.setOnSeekBarChangeListener(new ReflowSeekBarListener(
						this));

		videoPlayButton
				.setOnTouchListener(new ReflowPressRelay(this));
		videoFullscreenButton
				.setOnTouchListener(new ReflowDownRelay(this));
		videoSeekBar
				.setOnTouchListener(new ReflowTouchRelay(this));

	}

	/**
	 * Returns true only when it starts something, that is, when the media type matches and the
	 * running flag is false. Passing false rewinds to 0 first. Video in page config 4 goes
	 * fullscreen instead of playing inline.
	 */
	public boolean resumePlayback(boolean rememberPosition) {

		if (mediaInfo.type.equals("audio")
				&& audioRunning == false) {
			if (!rememberPosition) {
				seekAudio(0);
			}

			startAudio();
			return true;
		}

		if (mediaInfo.type.equals("video")
				&& videoRunning == false) {
			if (!rememberPosition) {
				seekVideo(0);
			}

			ReflowWebView m_webView = (ReflowWebView) webView;
			if (pageConfig == 4) {
				startFullscreenVideo();

			} else {
				startVideo();
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the poster so frames can be seen, then schedules message 1 for 3500 ms later before
	 * starting.
	 */
	public void startVideoInline() {
		loadVideoPoster(false);
		scheduleHideMessage(0);
		startVideo();
	}

	public void stopPlayback() {

		if (mediaInfo.type.equals("audio")) {
			stopAudio(0);

		} else if (mediaInfo.type.equals("video")) {
			stopVideo(0);

		}

	}

	/**
	 * VideoView has no stop, so a stop is a pause plus a flag. Mode 0 also forgets the position.
	 * Exceptions are ignored in the same way as in stopAudio.
	 */
	public void stopVideo(int mode) {
		try {
			videoRunning = false;
			videoView.pause();
			videoStopped = true;
			videoPlayButton.setSelected(false);

			if (mode == 0) {
				videoPosition = 0;
			}

		} catch (Exception ex1) {

		}

	}

	public void pausePlayback() {
		if (mediaInfo.type.equals("audio")) {

			pauseAudio();

		} else if (mediaInfo.type.equals("video")) {
			pauseVideo();

		}

	}

	public void seekAudio(int pos) {
		audioPosition = pos;
		if (audioPlayer != null) {
			audioPlayer.seekTo(audioPosition);
		}
	}

	/**
	 * Clears the poster first so the frame at the new position is not covered.
	 */
	public void seekVideo(int pos) {
		videoPosition = pos;
		loadVideoPoster(false);
		videoView.seekTo(videoPosition);

	}

	/**
	 * Selecting the button shows the pause icon at once. The running flag stays false until
	 * startAudioPolling sets it. new Handler() binds to the calling thread's Looper, so this must
	 * be called from a thread that has one.
	 */
	public void startAudio() {

		audioRunning = false;
		audioPlayButton.setSelected(true);

		new Handler().postDelayed(new AudioStartTask(this), 330L);

	}

	/**
	 * Only records the target in pendingAudioSeek and raises seekPending. No seek is applied in
	 * this method.
	 */
	public void seekAndStartAudio(int pos) {
		seekPending = true;
		pendingAudioSeek = pos;

		startAudio();
	}

	public void restartAudio() {
		stopAudio(0);
		startAudio();
	}

	public void startAudioIfIdle() {
		if (audioPlayer == null || !audioPlayer.isPlaying()) {
			startAudio();
		}
	}

	/**
	 * The selected state is the check for "playing", because startAudio sets it and every stop or
	 * pause clears it. A second pause is therefore a no-op.
	 */
	public void pauseAudio() {
		// pause audio, if we are playing it.
		if (audioPlayButton.isSelected()) {
			audioRunning = false;
			audioPlayer.pause();
			audioStopped = false;
			audioPlayButton.setSelected(false);
		}

	}

	/**
	 * Unlike pauseAudio, this runs whether or not the video is playing.
	 */
	public void pauseVideo() {
		videoRunning = false;
		videoView.pause();
		videoStopped = false;
		videoPlayButton.setSelected(false);

	}

	public void startVideo() {
		// if curl view is visible, hide it so everything else can be seen
		ReflowWebView web_view = (ReflowWebView) webView;
		// The curl view is drawn above the page and would cover the inline video.
		if (web_view.curlView != null) {
			web_view.curlView.setVisibility(View.INVISIBLE);
		}

		videoRunning = false;
		videoPlayButton.setSelected(true);

		new Handler().postDelayed(new VideoStartTask(this), 330L);

	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void releaseAudio() {
		this.stopAudio(-1);

	}

	/**
	 * Volume 0 keeps the player running, so position and progress continue while nothing is heard.
	 */
	public void muteAudio() {
		if (audioPlayer != null) {
			audioPlayer.setVolume(0, 0);
		}

	}

	public void unmuteAudio() {
		if (audioPlayer != null) {
			audioPlayer.setVolume(1, 1);
		}

	}

	public void muteSecondary() {
		if (secondaryPlayer != null) {
			secondaryPlayer.setVolume(0, 0);
		}

	}

	public void unmuteSecondary() {
		if (secondaryPlayer != null) {
			secondaryPlayer.setVolume(1, 1);
		}
	}

	public void showLayer() {
		rootLayout.setVisibility(View.VISIBLE);
	}

	public void showLayerNow() {
		rootLayout.setVisibility(View.VISIBLE);
	}

	public void hideLayer() {
		rootLayout.setVisibility(View.INVISIBLE);
	}

	public void hideLayerNow() {
		rootLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only the fullscreen button has this class as its click listener. Clicks are ignored while
	 * the layer is disabled.
	 */
	@Override
	public void onClick(View view) {
		if (!disabled && view.getId() == R.id.video_fullscreen) {
			startFullscreenVideo();
		}
	}

	/**
	 * Disabling also stops any current media and resets its position. Enabling only clears the
	 * flag.
	 */
	public void setDisable(boolean disable) {
		disabled = disable;
		if (disable) {
			stopPlayback();
		}
	}

	public void set_smil_mode(boolean mode) {
		smilMode = mode;
	}

	/**
	 * Adds the view's left edge to that of each parent, up to and including the view with the
	 * contents_layout_for_webview id. The view must have such an ancestor, or the walk reaches a
	 * parent that is not a View.
	 */
	private int computeLeft(View view) {
		int left = 0;

		if (view.getId() == R.id.contents_layout_for_webview) {
			left = view.getLeft();
		} else {
			left = view.getLeft() + computeLeft((View) view.getParent());

		}

		return left;
	}

	private int computeTop(View view) {
		int top = 0;

		if (view.getId() == R.id.contents_layout_for_webview) {
			top = view.getTop();
		} else {
			top = view.getTop() + computeTop((View) view.getParent());
		}

		return top;
	}

	/**
	 * Changes a touch on a control into web content coordinates. For example, a control at left
	 * 100 touched at x 20 with web scale 1.5 gives 120 / 1.5 = 80. The point is passed on as "x:y"
	 * except in page config 4.
	 */
	void viewTouched(View v, float x, float y) {
		int dist_x = (int) ((computeLeft(v) + x) / webView.getScale());
		int dist_y = (int) ((computeTop(v) + y) / webView.getScale());
		ReflowWebView web_view = (ReflowWebView) webView;

		if (pageConfig != 4) {
			web_view.handleTapZone(dist_x + ":" + dist_y, 0, false);
		}

	}

	/**
	 * Stops the inline video at position 0 and empties the seek bar before handing playback over.
	 */
	private void startFullscreenVideo() {
		if (ReaderFlags.skipVideoFullscreen)
			return;

		stopVideo(0);
		videoSeekBar.setProgress(0);

		showFullscreenVideo();

	}

	private void showFullscreenVideo() {
		openVideo(mediaInfo.src);
		loadVideoPoster(true);
		videoPlayButton.setSelected(false);
	}

	private void openVideo(String title) {
		ReflowWebView webView = (ReflowWebView) this.webView;
		// In SMIL mode on a page with config 4, the source is sent as message 99998 to the scroll
		// page's handler when that page exists, and no activity is started.
		if (this.smilMode && pageConfig == 4
				&& ReflowBookScrollPage.instance != null) {
			Message msg = ReflowBookScrollPage.instance.eventHandler
					.obtainMessage(99998);
			msg.obj = title;
			ReflowBookScrollPage.instance.eventHandler.sendMessage(msg);
			return;
		}
		Intent intent = new Intent(context, VideoFullscreen.class);
		intent.putExtra("fileRes", title);
		intent.putExtra("smil_mode", false);
		// The seek target and offsets are sent at most once. After that they go back to 0 and -1,
		// so a later fullscreen open starts from the beginning.
		if (seekPending) {
			intent.putExtra("cfi_spatial_offset_x", cfiOffsetX);
			intent.putExtra("cfi_spatial_offset_y", cfiOffsetY);
			intent.putExtra("seek_to", pendingVideoSeek);
			seekPending = false;
			cfiOffsetX = -1;
			cfiOffsetY = -1;
			pendingVideoSeek = 0;
		}
		context.startActivity(intent);
	}

	/**
	 * With true, draws the poster into a black bitmap the size of the media box and sets it as the
	 * video background. With false, it removes the background. Any error while reading or decoding
	 * leaves no background.
	 */
	private void loadVideoPoster(boolean showPoster) {

		if (showPoster) {
			// try to extract an image
			String file_name_and_path = FileUtil.resolveSdcardPath(context,
					mediaInfo.poster, resourceName);
			try {
				String[] file_path_and_file_name = ReaderUtil.splitPathAndName(file_name_and_path);

				byte[] image_bytes = FileUtil.readDrmFileBytes(
						file_path_and_file_name[0],
						file_path_and_file_name[1], mediaInfo.drmKey,
						mediaInfo.drmIv, mediaInfo.drmType, context);

				Bitmap image = BitmapFactory.decodeByteArray(image_bytes, 0,
						image_bytes.length);
				// A media box with zero width or height makes createBitmap throw, which the catch
				// below turns into no background.
				Bitmap target = Bitmap.createBitmap(mediaInfo.width,
						mediaInfo.height, Bitmap.Config.ARGB_4444);
				target.eraseColor(Color.BLACK);
				if (image != null) {

					// image_h holds the width and image_l the height.
					int image_h = image.getWidth();
					int image_l = image.getHeight();
					int dest_w = target.getWidth();
					int dest_l = target.getHeight();
					float scale_x = (float) dest_w / (float) image_h;
					float scale_y = (float) dest_l / (float) image_l;

					float scale = 1;
					int x_offset = 0;
					int y_offset = 0;
					Canvas canvas = new Canvas(target);
					// Fits the whole poster and centers it on the other axis. Example: a 400x200
					// poster in a 300x300 box gives scale_x 0.75 and scale_y 1.5. The scale is
					// 0.75, the drawn size is 300x150, and y_offset is (300 - 150) / 2 = 75.
					if (scale_x < scale_y) {
						scale = scale_x;
						y_offset = (int) ((dest_l - image_l * scale_x) / 2);
					} else {
						scale = scale_y;
						x_offset = (int) ((dest_w - image_h * scale_y) / 2);
					}

					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					matrix.postTranslate(x_offset, y_offset);
					canvas.drawBitmap(image, matrix, null);

				}

				// A poster that can't be decoded still produces this plain black bitmap.
				BitmapDrawable b = new BitmapDrawable(
						context.getResources(), target);

				videoView.setBackgroundDrawable(b);
			} catch (OutOfMemoryError e) {
				videoView.setBackgroundDrawable(null);

			} catch (Exception e) {
				videoView.setBackgroundDrawable(null);

			}

			return;
		} else {

			videoView.setBackgroundDrawable(null);

		}

	}

	/**
	 * Any pending message 1 is always removed first. Any argument other than 1 then reposts it for
	 * 3500 ms later, so repeated calls move the deadline. An argument of 1 only cancels it.
	 */
	final void scheduleHideMessage(int what) {

		handler.removeMessages(1);
		if (what != 1) {

			handler.sendEmptyMessageDelayed(1, 3500L);
		}

	}

	final void refreshWebView() {
		ReflowWebView webview = (ReflowWebView) webView;
		webview.getNewWebviewBitmap();
	}

	/**
	 * Turns off the web view's SMIL playback style once, and only when SMIL mode was on.
	 */
	final void resetSmilMode() {
		if (smilMode) {
			ReflowWebView webView = (ReflowWebView) this.webView;
			webView.disableSmilPlaybackStyle();
			smilMode = false;
		}
	}

	/**
	 * The controller is hidden only while the video is playing, so a paused video keeps its
	 * controls.
	 */
	final void hideVideoControllerIfPlaying() {
		if (videoView.isPlaying()
				&& videoController.getVisibility() == View.VISIBLE) {
			videoController.setVisibility(View.GONE);
		}
	}

	/**
	 * The thread is a daemon so it does not keep the process alive. Each call starts a new poller.
	 */
	final void startVideoPolling() {
		videoRunning = true;
		VideoProgressPoller thread = new VideoProgressPoller(this);
		thread.setDaemon(true);
		thread.start();
	}

	final void startAudioPolling() {
		audioRunning = true;
		AudioProgressPoller thread = new AudioProgressPoller(this);
		thread.setDaemon(true);
		thread.start();
	}

}
