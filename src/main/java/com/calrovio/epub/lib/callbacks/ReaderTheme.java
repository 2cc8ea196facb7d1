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
     * Every getter's return type is fixed by the declaration, whatever its name suggests.
     */
    int getTextColor();
    Drawable getBackgroundDrawable();
    Drawable getSelectionDrawable();
    Drawable getHighlightDrawable();
    /**
     * Returns a RenderMode, not a separate theme type.
     */
    RenderMode getThemeInfo();
    Bitmap getBackgroundBitmap();
    int getAccentColor();
    Bitmap getCoverBitmap();
    Drawable getIconDrawable();
    Drawable getIconDrawableAlt();
    Drawable getArrowDrawable();
    Drawable getCheckDrawable();
    Drawable getMenuDrawable();
    Drawable getScrollDrawable();
    Drawable getSeekDrawable();
    Drawable getPanelDrawable();
    int getPrimaryColor();
    int getColorAt(int index);
    int getColorVariant(int variant);
    /**
     * Returns a PageSnapshot.
     */
    PageSnapshot getFontInfo();
    int getSecondaryColor();
    Bitmap getPreviewBitmap();
    int getPadding();
    int getMargin();
    int getLineSpacing();
    int getFontSize();
    /**
     * The secondary getters parallel the primary drawable getters one for one, from icon through
     * panel.
     */
    Drawable getSecondaryIconDrawable();
    Drawable getSecondaryIconDrawableAlt();
    Drawable getSecondaryArrowDrawable();
    Drawable getSecondaryCheckDrawable();
    Drawable getSecondaryMenuDrawable();
    Drawable getSecondaryScrollDrawable();
    Drawable getSecondarySeekDrawable();
    Drawable getSecondaryPanelDrawable();
    int getWidth();
    int getHeight();
    int getTopInset();
    int getBottomInset();
    int getStatusHeight();
    /**
     * Returns an ImageLoadMode.
     */
    ImageLoadMode getLayoutInfo();
    int getDensity();
    /**
     * All three panel getters return a SelectionStyle.
     */
    SelectionStyle getLeftPanel();
    SelectionStyle getRightPanel();
    SelectionStyle getBottomPanel();
}
