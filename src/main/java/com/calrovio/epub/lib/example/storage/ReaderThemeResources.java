/*
 * Supplies the reader engine's theme from two kinds of source: drawables, colors and bitmaps read
 * through the given Context's resources, and fixed colors, modes and anchor offsets. Each getter
 * looks up or decodes its resource on every call, so callers get a new object each time and
 * nothing is cached here. The swatch tables and selection colors are public static fields shared
 * by every instance, so a change to them is seen by all themes at once.
 */
package com.calrovio.epub.lib.example.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.calrovio.epub.lib.callbacks.ReaderTheme;
import com.calrovio.epub.lib.settings.PageSnapshot;
import com.calrovio.epub.lib.settings.SelectionStyle;
import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.lib.types.RenderMode;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.ReaderUtil;

public class ReaderThemeResources implements ReaderTheme {
	/**
	 * Every resource lookup goes through this; a null context makes those getters throw.
	 */
	private Context context = null;

	public ReaderThemeResources(Context context) {
		this.context = context;
	}

	@Override
	public Drawable getFootnoteCloseBackground() {
		return context.getResources().getDrawable(R.drawable.annotation_close);
	}

	@Override
	public Drawable getFootnoteHeaderBackground() {
		return context.getResources().getDrawable(R.drawable.annotation_header);
	}

	@Override
	public Drawable getFootnoteBodyBackground() {
		return context.getResources().getDrawable(R.drawable.annotation_body);
	}

	@Override
	public RenderMode getThemeInfo() {
		// A constant, like getImageLoadMode: this theme always reports COLOR, and the other always
		// reports BITMAP.
		return RenderMode.COLOR;
	}

	@Override
	public Bitmap getBackgroundBitmap() {
		// No background bitmap is supplied; callers get null.
		return null;
	}

	@Override
	public int getSecondaryColor() {
		return context.getResources().getColor(R.color.cfi_highlight_color);
	}

	@Override
	public Bitmap getPreviewBitmap() {
		// Decoded anew on each call.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.memo_icon);
	}

	@Override
	public int getAccentColor() {
		// Opaque gray with all three channels at 50, which is 0xFF323232.
		return Color.rgb(50, 50, 50);
	}

	@Override
	public Bitmap getCoverBitmap() {
		// The path is relative to the app's assets folder, and 500 is passed to
		// ReaderUtil.loadAssetBitmap as given.
		return ReaderUtil.loadAssetBitmap(context, "img/fixed_calrovio_fixedlayout_ipad_2.png", 500);
	}

	@Override
	public Drawable getCloseIcon() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_back);
	}

	@Override
	public Drawable getPrevIcon() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_previous);
	}

	@Override
	public Drawable getNextIcon() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_next);
	}

	@Override
	public Drawable getMoveIcon() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_page);
	}

	/**
	 * getMenuDrawable, getScrollDrawable, getSeekDrawable and getPanelDrawable return the same
	 * resources as getCloseIcon, getPrevIcon, getNextIcon and getMoveIcon, in
	 * that order.
	 */
	@Override
	public Drawable getMenuDrawable() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_back);
	}

	@Override
	public Drawable getScrollDrawable() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_previous);
	}

	@Override
	public Drawable getSeekDrawable() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_next);
	}

	@Override
	public Drawable getPanelDrawable() {
		return context.getResources().getDrawable(R.drawable.toc_menu_icon_page);
	}

	@Override
	public int getPrimaryColor() {
		return context.getResources().getColor(R.color.sepia);
	}

	/**
	 * Each table has six entries. getColorValue reads swatchColorsA and getBlackThemeColorValue
	 * reads swatchColorsB at the same index, with no bounds check, so index must be 0 to 5 or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int[] swatchColorsA = {2147477863, 2141582919, 2140783615, 2147460580, 2147459202, 2143786495};
	public static int[] swatchColorsB = {2135900428, 2133474825, 2131371590, 2135825458, 2135959827, 2134709326};
	
	@Override
	public int getColorValue(int index) {
		return swatchColorsA[index];
	}

	@Override
	public int getBlackThemeColorValue(int index) {
		return swatchColorsB[index];
	}

	@Override
	public PageSnapshot getFontInfo() {
		// Returns the arrow bitmap with origin (0, 1); origin is written directly, so this relies
		// on PageSnapshot creating it.
		PageSnapshot frame = new PageSnapshot();
		frame.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cfi_icon_arrow);
		frame.origin.x = 0;
		frame.origin.y = 1;
		return frame;
	}
	
	/**
	 * These statics are public and mutable, so changing them at runtime changes what getUnderlineValue,
	 * getBlackThemeUnderlineValue, getStrikethroughValue and getBlackThemeStrikethroughValue return.
	 */
	public static int selectionColor = 0xffff0000;
	/**
	 * Each black-theme getter returns the *TextColor field of its pair: selectionTextColor for
	 * underline, highlightTextColor for strikethrough.
	 */
	public static int selectionTextColor = 0xff8e180c;
	public static int highlightColor = 0xffff0000;
	public static int highlightTextColor = 0xff8e180c;
	
	@Override
	public int getUnderlineValue() {
		return selectionColor;
	}

	@Override
	public int getBlackThemeUnderlineValue() {
		return selectionTextColor;
	}

	@Override
	public int getStrikethroughValue() {
		return highlightColor;
	}

	@Override
	public int getBlackThemeStrikethroughValue() {
		return highlightTextColor;
	}

	@Override
	public SelectionStyle getLeftPanel() {
		// All origins in the three panels are fractions between 0 and 1; here the normal frame
		// sits at (0.734, 0.948) and the selected frame at (0.255, 0.043).
		SelectionStyle style = new SelectionStyle();
		Bitmap bitmap0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.horizontal_ltr_first);
		Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.horizontal_ltr_last);
		style.normalFrame.bitmap = bitmap0;
		style.normalFrame.origin.x = 0.734f;
		style.normalFrame.origin.y = 0.948f;
		style.selectedFrame.bitmap = bitmap1;
		style.selectedFrame.origin.x = 0.255f;
		style.selectedFrame.origin.y = 0.043f;
		// Same value as the selectionColor and highlightColor defaults, but written as a literal,
		// so changing those statics does not affect the panels.
		style.color = 0xffff0000;
		return style;
	}

	@Override
	public SelectionStyle getRightPanel() {
		// Mirrors getLeftPanel with the rtl drawables: the x values 0.734 and 0.255 swap between
		// the frames, while y stays 0.948 and 0.043.
		SelectionStyle style = new SelectionStyle();
		Bitmap bitmap0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.horizontal_rtl_first);
		Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.horizontal_rtl_last);
		style.normalFrame.bitmap = bitmap0;
		style.normalFrame.origin.x = 0.255f;
		style.normalFrame.origin.y = 0.948f;
		style.selectedFrame.bitmap = bitmap1;
		style.selectedFrame.origin.x = 0.734f;
		style.selectedFrame.origin.y = 0.043f;
		style.color = 0xffff0000;
		return style;
	}

	@Override
	public SelectionStyle getBottomPanel() {
		// Uses the vertical drawables with the x and y roles exchanged: normal (0.043, 0.734),
		// selected (0.939, 0.255); the selected x is 0.939, not the 0.948 used as y in the other
		// panels.
		SelectionStyle style = new SelectionStyle();
		Bitmap bitmap0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.vertical_rtl_first);
		Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.vertical_rtl_last);
		style.normalFrame.bitmap = bitmap0;
		style.normalFrame.origin.x = 0.043f;
		style.normalFrame.origin.y = 0.734f;
		style.selectedFrame.bitmap = bitmap1;
		style.selectedFrame.origin.x = 0.939f;
		style.selectedFrame.origin.y = 0.255f;
		style.color = 0xffff0000;
		return style;
	}

	@Override
	public int getFootnoteTitleColor() {
		return context.getResources().getColor(R.color.footnote_title_color);
	}

	@Override
	public Drawable getPlayDrawable() {
		// The media and seek-bar getters each return a fresh Drawable per call, so bounds set on
		// one returned Drawable don't affect another.
		return context.getResources().getDrawable(R.drawable.ic_media_play);
	}

	@Override
	public Drawable getStopDrawable() {
		return context.getResources().getDrawable(R.drawable.ic_media_stop);
	}

	@Override
	public Drawable getPauseDrawable() {
		return context.getResources().getDrawable(R.drawable.ic_media_pause);
	}

	@Override
	public Drawable getFullscreenDrawable() {
		return context.getResources().getDrawable(R.drawable.ic_media_fullscreen);
	}

	@Override
	public Drawable getSeekBarBackground() {
		return context.getResources().getDrawable(R.drawable.scrubber_track_holo_dark);
	}

	@Override
	public Drawable getSeekBarProgress() {
		return context.getResources().getDrawable(R.drawable.scrubber_primary_holo);
	}

	@Override
	public Drawable getSeekBarThumb() {
		return context.getResources().getDrawable(R.drawable.scrubber_control_normal_holo);
	}

	@Override
	public Drawable getControllerBackground() {
		return context.getResources().getDrawable(R.drawable.top_menu_bg);
	}

	/**
	 * The search, selection and dark selection getters all return
	 * color ints read from the app's color resources.
	 */
	@Override
	public int getSearchTextColor() {
		return context.getResources().getColor(R.color.highlight_color_search_result);
	}

	@Override
	public int getSearchTextDarkColor() {
		return context.getResources().getColor(R.color.highlight_color_search_result_black_theme);
	}

	@Override
	public int getSearchBorderColor() {
		return context.getResources().getColor(R.color.highlight_color_search_result_border);
	}

	@Override
	public int getSearchBorderDarkColor() {
		return context.getResources().getColor(R.color.highlight_color_search_result_border_black_theme);
	}

	@Override
	public int getSelectionColor() {
		return context.getResources().getColor(R.color.text_selection_color);
	}

	@Override
	public ImageLoadMode getImageLoadMode() {
		return ImageLoadMode.BITMAP;
	}

	@Override
	public int getDarkSelectionColor() {
		// Reads text_selection_handle_color, a different resource from the text_selection_color
		// used by getSelectionColor.
		return context.getResources().getColor(R.color.text_selection_handle_color);
	}
}
