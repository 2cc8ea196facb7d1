/*
 * Supplies the reader's look through getters only: colors as ints, icons and backgrounds as
 * Drawables, bitmaps, and style objects such as PageSnapshot, SelectionStyle, RenderMode and
 * ImageLoadMode. The interface holds no state and sets no call order. What each value means is
 * left to the implementing class. Several values come in pairs, one plain and one for the dark or
 * black theme.
 */
package com.calrovio.epub.lib.callbacks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.calrovio.epub.lib.settings.PageSnapshot;
import com.calrovio.epub.lib.settings.SelectionStyle;
import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.lib.types.RenderMode;

/**
 * 리더 테마 정보 리스너
 */
public interface ReaderTheme {
    /**
     * Four getters for the footnote view: its title color and the close button, header and body
     * backgrounds.
     */
    int getFootnoteTitleColor();
    Drawable getFootnoteCloseBackground();
    Drawable getFootnoteHeaderBackground();
    Drawable getFootnoteBodyBackground();
    RenderMode getThemeInfo();
    Bitmap getBackgroundBitmap();
    int getAccentColor();
    Bitmap getCoverBitmap();
    Drawable getCloseIcon();
    Drawable getPrevIcon();
    Drawable getNextIcon();
    Drawable getMoveIcon();
    Drawable getMenuDrawable();
    Drawable getScrollDrawable();
    Drawable getSeekDrawable();
    Drawable getPanelDrawable();
    int getPrimaryColor();
    int getColorValue(int index);
    int getBlackThemeColorValue(int variant);
    PageSnapshot getFontInfo();
    int getSecondaryColor();
    Bitmap getPreviewBitmap();
    int getUnderlineValue();
    int getBlackThemeUnderlineValue();
    int getStrikethroughValue();
    int getBlackThemeStrikethroughValue();
    /**
     * The media controls: play, stop, pause and full-screen buttons, the seek bar's parts and the
     * controller's background.
     */
    Drawable getPlayDrawable();
    Drawable getStopDrawable();
    Drawable getPauseDrawable();
    Drawable getFullscreenDrawable();
    Drawable getSeekBarBackground();
    Drawable getSeekBarProgress();
    Drawable getSeekBarThumb();
    Drawable getControllerBackground();
    /**
     * Search text and border colors, each with a separate dark value.
     */
    int getSearchTextColor();
    int getSearchTextDarkColor();
    int getSearchBorderColor();
    int getSearchBorderDarkColor();
    int getSelectionColor();
    ImageLoadMode getImageLoadMode();
    int getDarkSelectionColor();
    /**
     * One SelectionStyle each for the left, right and bottom panels.
     */
    SelectionStyle getLeftPanel();
    SelectionStyle getRightPanel();
    SelectionStyle getBottomPanel();
}
