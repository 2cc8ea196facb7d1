/*
 * Shows one video or audio item from `mediaInfo` at a fixed position and size, inside a
 * `container` inflated from a layout. A caller fills `mediaInfo` and then calls `updateView`,
 * which builds the video or audio controls into `container` and sizes it to the constructor's
 * width and height. Video uses a `VideoView` with a poster read through the DRM-aware file reader.
 * Audio uses a `MediaPlayer` with a themed seek bar. The helper listener, thread, handler and
 * runnable classes get this instance and read or set its package-visible fields, such as
 * `running`, `stopped`, `position` and the views.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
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

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.highlight.PositionedLayout;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.model.MediaInfo;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

public class FixedMediaLayer extends PositionedLayout {
	Context context = null;

	// ui stuff
	private LayoutInflater inflater = null;
	/**
	 * A separate instance inflated from the layout with no parent; all media views are added to
	 * it, not to this layout.
	 */
	public FixedMediaLayer container = null;
	private int width = 0;
	private int height = 0;

	// intent data
	public MediaInfo mediaInfo = new MediaInfo();

	private String filePath = "";

	// player stuff
	int position = 0;
	/**
	 * `stopped` and `running` are playback flags shared with the helper classes; `running` is set
	 * by `startProgressThread` and cleared by both playback methods.
	 */
	boolean stopped = true;
	boolean running = false;

	// video stuff
	private VideoView videoView = null;
	LinearLayout videoController = null;
	ImageView videoPlay = null;
	ImageView videoFullscreen = null;

	/**
	 * `buildAudioView` replaces this unprepared player with the result of `MediaPlayer.create`,
	 * which can be null.
	 */
	public MediaPlayer mediaPlayer = new MediaPlayer();

	// audio stuff
	Button audioPlay = null;
	private ImageView audioStop = null;
	SeekBar seekBar = null;

	String fixedMode = "1f";

	final Handler handler = new FixedHandler(this);

	public FixedMediaLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs a non-null context, since `initView` uses it right away; width and height are applied
	 * only later, by `applyLayoutSize` during `updateView`.
	 */
	public FixedMediaLayer(Context context, int width, int height, String filePath, String fixedMode) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.filePath = filePath;
		this.fixedMode = fixedMode;
		initView();
	}

	/** Fullscreen Video action. */
	private void launchFullscreen(String videoPath) {
		Intent videoIntent = new Intent(context, VideoFullscreen.class);
		videoIntent.putExtra("fileRes", videoPath);
		context.startActivity(videoIntent);
	}

	/** Inflate layout. */
	private void initView() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the inflated view gets no layout params, so `container` must be added
		// to a parent before `updateView` calls `applyLayoutSize`.
		container = (FixedMediaLayer) inflater.inflate(R.layout.selection_fixed_media_layer, null);
	}

	/** Setup single video/audio */
	private void setupContent() {
		// `mediaInfo.type` must be non-null; any type other than video or audio adds nothing.
		if (mediaInfo.type.equals("video")) {
			buildVideoView();
		} else if (mediaInfo.type.equals("audio")) {
			buildAudioView();
		}
	}

	/** Apply Movie's size. */
	private void applyLayoutSize() {
		ViewGroup.LayoutParams params = container.getLayoutParams();
		params.height = height;
		params.width = width;
		container.setLayoutParams(params);
	}

	// video part
	private void buildVideoView() {
		LinearLayout videoLayout = (LinearLayout) inflater.inflate(R.layout.selection_fixed_media_video, null);

		// Added before reading its params, because the child gets its layout params from
		// `container` when it is added; the cast below depends on that.
		container.addView(videoLayout);

		PositionedLayoutParams params = (PositionedLayoutParams) videoLayout.getLayoutParams();
		params.offsetX = mediaInfo.left;
		params.offsetY = mediaInfo.top;
		params.width = mediaInfo.width;
		params.height = mediaInfo.height;
		videoLayout.setLayoutParams(params);

		videoView = (VideoView) videoLayout.findViewById(R.id.fixed_video);
		videoController = (LinearLayout) videoLayout.findViewById(R.id.video_controller);
		videoPlay = (ImageView) videoLayout.findViewById(R.id.video_play);
		videoFullscreen = (ImageView) videoLayout.findViewById(R.id.video_fullscreen);

		videoController.setBackgroundDrawable(ConfigHolder.getConfig().getControllerBackground());
		videoPlay.setBackgroundDrawable(ConfigHolder.getConfig().getPlayDrawable());
		videoFullscreen.setBackgroundDrawable(ConfigHolder.getConfig().getFullscreenDrawable());

		// setup media
		String videoUrl;
		// The default loader resolves `src` against `filePath` on storage; other loaders pass
		// `src` through unchanged, and an empty result leaves the video unset.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT)
			videoUrl = FileUtil.resolveSdcardPath(context, mediaInfo.src, filePath);
		else
			videoUrl = mediaInfo.src;
		if(!videoUrl.isEmpty()) videoView.setVideoPath(videoUrl);

		videoView.setOnPreparedListener(new FixedPreparedListener(this));

		// setup poster
		ImageView poster = (ImageView) videoLayout.findViewById(R.id.poster_image);
		// The poster is always resolved through storage, whichever loader is set.
		String posterPath = FileUtil.resolveSdcardPath(context, mediaInfo.poster, filePath);

		try {
			if (posterPath != null && posterPath.length() > 0) {
				// The path is split into folder and file name, and the bytes are read with the
				// item's DRM key, IV and type; any failure, including running out of memory,
				// leaves an empty poster.
				String[] pathSpots = ReaderUtil.splitPathAndName(posterPath);
				byte[] imgbuf = FileUtil.readDrmFileBytes(pathSpots[0], pathSpots[1], mediaInfo.drmKey,
						mediaInfo.drmIv, mediaInfo.drmType, context);
				poster.setImageBitmap(BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length));
			} else {
				poster.setImageBitmap(null);
			}
		} catch (OutOfMemoryError e) {
			poster.setImageBitmap(null);
		} catch (Exception ex) {
			poster.setImageBitmap(null);
		}

		poster.setOnClickListener(new FixedVisibilityClickListener(this));
		videoPlay.setOnClickListener(new FixedVideoPlayClickListener(this));
		videoFullscreen.setOnClickListener(new FixedNextClickListener(this));
	}

	// audio part
	private void buildAudioView() {
		LinearLayout audioLayout = (LinearLayout) inflater.inflate(R.layout.selection_fixed_media_audio, null);

		container.addView(audioLayout);

		PositionedLayoutParams params = (PositionedLayoutParams) audioLayout.getLayoutParams();
		params.offsetX = mediaInfo.left;
		params.offsetY = mediaInfo.top;
		params.width = mediaInfo.width;
		params.height = mediaInfo.height;
		audioLayout.setLayoutParams(params);

		audioPlay = (Button) audioLayout.findViewById(R.id.audio_play);
		audioStop = (ImageView) audioLayout.findViewById(R.id.audio_stop);
		seekBar = (SeekBar) audioLayout.findViewById(R.id.audio_seekbar);

		// A state list uses the first matching entry, so selected (playing) or pressed shows
		// pause, and any other enabled state shows play.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, ConfigHolder.getConfig().getPauseDrawable());
		drawable.addState(new int[] { android.R.attr.state_pressed }, ConfigHolder.getConfig().getPauseDrawable());
		drawable.addState(new int[] { android.R.attr.state_enabled }, ConfigHolder.getConfig().getPlayDrawable());
		audioPlay.setBackgroundDrawable(drawable);

		audioStop.setBackgroundDrawable(ConfigHolder.getConfig().getStopDrawable());
		seekBar.setThumb(ConfigHolder.getConfig().getSeekBarThumb());
		Drawable drawable1 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable drawable2 = ConfigHolder.getConfig().getSeekBarBackground();
		Drawable drawable3 = ConfigHolder.getConfig().getSeekBarProgress();
		// The seek bar uses these three layers as background, secondary progress and progress; the
		// `ClipDrawable` shows the progress layer from the left in proportion to its level.
		Drawable[] progresslayers = { drawable1, drawable2, new ClipDrawable(drawable3, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
		LayerDrawable progresslayerdrawable = new LayerDrawable(progresslayers);
		progresslayerdrawable.setId(0, android.R.id.background);
		progresslayerdrawable.setId(1, android.R.id.secondaryProgress);
		progresslayerdrawable.setId(2, android.R.id.progress);
		seekBar.setProgressDrawable(progresslayerdrawable);

		Uri uri = FileUtil.parseUri(mediaInfo.src);
		// `MediaPlayer.create` returns null if the source cannot be prepared; in preview bookmark
		// mode with a listener, the source is then handed to the listener, and no controls are
		// wired.
		mediaPlayer = MediaPlayer.create(context, uri);

		if (mediaPlayer == null) {
			if(AppConfig2.isPreviewMode && ReaderState.isBookmarkMode && ContentListenerHolder.getListener() != null) ContentListenerHolder.dispatchFile(mediaInfo.src);
			
			return;
		}

		mediaPlayer.setOnErrorListener(new FixedErrorListener(this));
		audioPlay.setOnClickListener(new FixedPlayPauseClickListener(this));

		if (mediaPlayer != null) {
			// The bar's range is the duration in milliseconds, so a player position can be used as
			// progress directly.
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setProgress(0);

			audioStop.setOnClickListener(new FixedResetClickListener(this));
			seekBar.setOnSeekBarChangeListener(new FixedSeekBarListener(this));
		}
	}

	final void startProgressThread() {
		// Set before the thread starts, so the new thread sees it; as a daemon, the thread does
		// not keep the process alive.
		running = true;
		FixedPositionThread positionThread = new FixedPositionThread(this);
		positionThread.setDaemon(true);
		positionThread.start();
	}

	final void openVideoFullscreen() {
		launchFullscreen(mediaInfo.src);
	}

	final void onPlaybackStop() {
	}

	public void updateView() {
		setupContent();
		applyLayoutSize();
	}

	/** Stops the audio; a code of 0 also rewinds to the start. */
	public void stopPlayback(int iCode) {
		try {
			running = false;
			mediaPlayer.stop();
			stopped = true;

			audioPlay.setSelected(false);
			if (iCode == 0) position = 0;
		} catch (Exception ex) {
		}
	}

	public void startPlayback() {
		// The button shows pause at once, while the real start runs 330 ms later on the calling
		// thread's looper, which that thread must have.
		running = false;
		audioPlay.setSelected(true);

		new Handler().postDelayed(new FixedStartRunnable(this), 330);
	}

	/** Plays the inline video, or pauses it while it is playing. Selected means playing. */
	static class FixedVideoPlayClickListener implements View.OnClickListener {
		final FixedMediaLayer owner;

		FixedVideoPlayClickListener(FixedMediaLayer owner) {
			this.owner = owner;
		}

		public void onClick(View v) {
			// Reads the playing state from the `VideoView` itself, so it stays correct after
			// playback ends or is changed elsewhere.
			if (owner.videoView.isPlaying()) {
				owner.videoView.pause();
				owner.videoPlay.setSelected(false);
			} else {
				owner.videoView.start();
				owner.videoPlay.setSelected(true);
			}
		}
	}
}
