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

/**
 * ReaderTheme backed by app resources and assets. Every getter reads the resource again on each
 * call; nothing is cached here.
 */
public class AndroidResourceProvider implements ReaderTheme {

  private Context context = null;

  /**
   * The context must be non-null, since every resource getter dereferences it.
   */
  public AndroidResourceProvider(Context context) {
    this.context = context;
  }

  @Override
  public int getSepiaColor() {
    return context.getResources().getColor(R.color.sepia);
  }

  @Override
  public int getHighlightColor(int type) {
    // Types 0 to 5 map to yellow, green, blue, pink, orange and violet. Any other type returns -1,
    // the same int as opaque white (0xFFFFFFFF).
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
  public int getHighlightColorBlackTheme(int type) {
    // Uses the same type order as getHighlightColor, with the black-theme palette. Out-of-range
    // types also return -1.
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
  public PageSnapshot getCfiArrowIcon() {
    // A new bitmap is decoded on every call.
    PageSnapshot vo = new PageSnapshot();
    vo.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cfi_icon_arrow);
    vo.origin.x = 0;
    vo.origin.y = 1.0f;
    return vo;
  }

  @Override
  public int getCfiHighlightColor() {
    return context.getResources().getColor(R.color.cfi_highlight_color);
  }

  @Override
  public Bitmap getMemoIcon() {
    return BitmapFactory.decodeResource(context.getResources(), R.drawable.memo_icon);
  }

  @Override
  public int getUnderlineColor() {
    return context.getResources().getColor(R.color.highlight_color_underline1);
  }

  @Override
  public int getUnderlineColorBlackTheme() {
    return context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
  }

  @Override
  public int getStrikethroughColor() {
    return context.getResources().getColor(R.color.highlight_color_strikethrough);
  }

  @Override
  public int getStrikethroughColorBlackTheme() {
    return context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme);
  }

  @Override
  public Drawable getMediaPlayDrawable() {
    return context.getResources().getDrawable(R.drawable.ic_media_play);
  }

  @Override
  public Drawable getMediaStopDrawable() {
    return context.getResources().getDrawable(R.drawable.ic_media_stop);
  }

  @Override
  public Drawable getMediaPauseDrawable() {
    return context.getResources().getDrawable(R.drawable.ic_media_pause);
  }

  @Override
  public Drawable getMediaFullscreenDrawable() {
    return context.getResources().getDrawable(R.drawable.ic_media_fullscreen);
  }

  @Override
  public Drawable getScrubberTrackDrawable() {
    return context.getResources().getDrawable(R.drawable.scrubber_track_holo_dark);
  }

  @Override
  public Drawable getScrubberProgressDrawable() {
    return context.getResources().getDrawable(R.drawable.scrubber_primary_holo);
  }

  @Override
  public Drawable getScrubberThumbDrawable() {
    return context.getResources().getDrawable(R.drawable.scrubber_control_normal_holo);
  }

  @Override
  public Drawable getTopMenuBackground() {
    return context.getResources().getDrawable(R.drawable.top_menu_bg);
  }

  @Override
  public int getSearchResultColor() {
    return context.getResources().getColor(R.color.highlight_color_search_result);
  }

  @Override
  public int getSearchResultColorBlackTheme() {
    return context.getResources().getColor(R.color.highlight_color_search_result_black_theme);
  }

  @Override
  public int getSearchResultBorderColor() {
    return context.getResources().getColor(R.color.highlight_color_search_result_border);
  }

  @Override
  public int getSearchResultBorderColorBlackTheme() {
    return context.getResources().getColor(R.color.highlight_color_search_result_border_black_theme);
  }

  @Override
  public int getTextSelectionColor() {
    return context.getResources().getColor(R.color.text_selection_color);
  }

  @Override
  public ImageLoadMode getImageLoadMode() {
    return ImageLoadMode.DEFAULT;
  }

  @Override
  public int getTextSelectionHandleColor() {
    return context.getResources().getColor(R.color.text_selection_handle_color);
  }

  @Override
  public SelectionStyle getPrimarySelectionStyle() {
    // All three selection styles are null in this provider.
    return null;
  }

  @Override
  public SelectionStyle getSecondarySelectionStyle() {
    return null;
  }

  @Override
  public SelectionStyle getTertiarySelectionStyle() {
    return null;
  }

  @Override
  public int getFootnoteTitleColor() {
    return context.getResources().getColor(R.color.footnote_title_color);
  }

  @Override
  public Drawable getAnnotationCloseDrawable() {
    return context.getResources().getDrawable(R.drawable.annotation_close);
  }

  @Override
  public Drawable getAnnotationHeaderDrawable() {
    return context.getResources().getDrawable(R.drawable.annotation_header);
  }

  @Override
  public Drawable getAnnotationBodyDrawable() {
    return context.getResources().getDrawable(R.drawable.annotation_body);
  }

  @Override
  public RenderMode getRenderMode() {
    return RenderMode.BITMAP;
  }

  @Override
  public Bitmap getFixedLayoutBackground() {
    // Decoded from app assets on every call, as is the default image below.
    return ReaderUtil.loadAssetBitmap(context, "img/Fixed_Layout_bg_1280_1280.png", 600);
  }

  @Override
  public int getFixedLayoutBackgroundColor() {
    // Opaque dark grey, 0xFF1E1E1E.
    return Color.rgb(30, 30, 30);
  }

  @Override
  public Bitmap getFixedLayoutDefaultImage() {
    return ReaderUtil.loadAssetBitmap(context, "img/fixed_calrovio_fixedlayout_ipad_2.png", 500);
  }

  @Override
  public Drawable getTocMenuBackIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_back);
  }

  @Override
  public Drawable getTocMenuPreviousIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_previous);
  }

  @Override
  public Drawable getTocMenuNextIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_next);
  }

  @Override
  public Drawable getTocMenuPageIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_page);
  }

  @Override
  public Drawable getSecondaryMenuBackIcon() {
    // The secondary menu reuses the TOC menu drawables, so changing one of those resources changes
    // both menus.
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_back);
  }

  @Override
  public Drawable getSecondaryMenuPreviousIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_previous);
  }

  @Override
  public Drawable getSecondaryMenuNextIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_next);
  }

  @Override
  public Drawable getSecondaryMenuPageIcon() {
    return context.getResources().getDrawable(R.drawable.toc_menu_icon_page);
  }
}
