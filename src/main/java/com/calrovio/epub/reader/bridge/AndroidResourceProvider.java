/*
 * Supplies the reader's theme by answering each ReaderTheme query with an app color, drawable or
 * bitmap looked up through the stored Context's Resources, or with a fixed value. Nothing is
 * cached, so every call performs a fresh resource lookup or bitmap decode. The highlight getters
 * map the indexes 0 to 5 to six color resources, with a parallel set for the black theme. Several
 * icon getters reuse the same drawables as others, and the three panel-style getters return null.
 */
package com.calrovio.epub.reader.bridge;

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

public class AndroidResourceProvider implements ReaderTheme {

  /**
   * Every resource getter dereferences this Context, so the object must be built with a non-null
   * Context before the reader queries any getter.
   */
  private Context context = null;

  public AndroidResourceProvider(Context context) {
    this.context = context;
  }

  @Override
  public int getPrimaryColor() {
    return context.getResources().getColor(R.color.sepia);
  }

  @Override
  public int getColorValue(int type) {
    // A highlight index outside 0..5 falls through the switch and returns -1. As an Android ARGB
    // int, -1 is 0xFFFFFFFF, which is opaque white, not an error value the caller can tell apart
    // from a real color. For example, index 2 returns the blue highlight and index 6 returns
    // white.
    int color = -1;
    switch (type) {
      case 0:
        color = context.getResources().getColor(R.color.highlight_color_yellow);
        break;
      case 1:
        color = context.getResources().getColor(R.color.highlight_color_green);
        break;
      case 2:
        color = context.getResources().getColor(R.color.highlight_color_blue);
        break;
      case 3:
        color = context.getResources().getColor(R.color.highlight_color_pink);
        break;
      case 4:
        color = context.getResources().getColor(R.color.highlight_color_orange);
        break;
      case 5:
        color = context.getResources().getColor(R.color.highlight_color_violet);
        break;
    }

    return color;
  }

  @Override
  public int getBlackThemeColorValue(int type) {
    // Uses the same index-to-color order as getColorValue, so index 3 is pink in both themes. An
    // unknown index yields -1 here as well.
    int color = -1;

    switch (type) {
      case 0:
        color = context.getResources().getColor(R.color.highlight_color_yellow_black_theme);
        break;
      case 1:
        color = context.getResources().getColor(R.color.highlight_color_green_black_theme);
        break;
      case 2:
        color = context.getResources().getColor(R.color.highlight_color_blue_black_theme);
        break;
      case 3:
        color = context.getResources().getColor(R.color.highlight_color_pink_black_theme);
        break;
      case 4:
        color = context.getResources().getColor(R.color.highlight_color_orange_black_theme);
        break;
      case 5:
        color = context.getResources().getColor(R.color.highlight_color_violet_black_theme);
        break;
    }

    return color;
  }

  @Override
  public PageSnapshot getFontInfo() {
    // Builds a new PageSnapshot on each call, holding a freshly decoded arrow bitmap and an origin
    // of (0, 1.0).
    PageSnapshot vo = new PageSnapshot();
    vo.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cfi_icon_arrow);
    vo.origin.x = 0;
    vo.origin.y = 1.0f;
    return vo;
  }

  @Override
  public int getSecondaryColor() {
    return context.getResources().getColor(R.color.cfi_highlight_color);
  }

  @Override
  public Bitmap getPreviewBitmap() {
    return BitmapFactory.decodeResource(context.getResources(), R.drawable.memo_icon);
  }

  @Override
  public int getUnderlineValue() {
    return context.getResources().getColor(R.color.highlight_color_underline1);
  }

  @Override
  public int getBlackThemeUnderlineValue() {
    return context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
  }

  @Override
  public int getStrikethroughValue() {
    return context.getResources().getColor(R.color.highlight_color_strikethrough);
  }

  @Override
  public int getBlackThemeStrikethroughValue() {
    return context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme);
  }

  @Override
  public Drawable getPlayDrawable() {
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
    return ImageLoadMode.DEFAULT;
  }

  @Override
  public int getDarkSelectionColor() {
    return context.getResources().getColor(R.color.text_selection_handle_color);
  }

  /**
   * The left, right and bottom panel getters all return null, so callers must handle the absence
   * of a SelectionStyle.
   */
  @Override
  public SelectionStyle getLeftPanel() {
    return null;
  }

  @Override
  public SelectionStyle getRightPanel() {
    return null;
  }

  @Override
  public SelectionStyle getBottomPanel() {
    return null;
  }

  @Override
  public int getFootnoteTitleColor() {
    return context.getResources().getColor(R.color.footnote_title_color);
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
    // Fixed answers that do not depend on resources: rendering always reports BITMAP, and image
    // loading always reports DEFAULT.
    return RenderMode.BITMAP;
  }

  @Override
  public Bitmap getBackgroundBitmap() {
    // Reads the image from the APK assets through ReaderUtil rather than from R.drawable. The
    // numeric argument is passed through as is.
    return ReaderUtil.loadAssetBitmap(context, "img/Fixed_Layout_bg_1280_1280.png", 600);
  }

  @Override
  public int getAccentColor() {
    // Color.rgb sets full alpha, so this is 0xFF1E1E1E, a near-black opaque gray.
    return Color.rgb(30, 30, 30);
  }

  @Override
  public Bitmap getCoverBitmap() {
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

  @Override
  public Drawable getMenuDrawable() {
    // The menu, scroll, seek and panel drawables reuse the back, previous, next and page icons
    // returned by getCloseIcon, getPrevIcon, getNextIcon and getMoveIcon. Changing one of those
    // resources changes both getters.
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
}
