/*
 * Reads and sets a reader's text alignment, theme, font index, page margin and line spacing, and
 * answers whether a given PageMode is supported.
 */
package com.calrovio.epub.lib.listeners;

import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;

public interface ReaderSettingsAccess {

    void setTextAlign(TextAlign align);

    void setTheme(ThemeColor theme);


    boolean supportsPageMode(PageMode mode);

    void setFontIndex(int size);

    void setPageMargin(int margin);

    void setLineSpacing(int spacing);


    int getFontIndex();

    int getPageMargin();

    /**
     * Read-only here, like getPageMode, because no setter in this interface changes the font size
     * array or the page mode.
     */
    int[] getFontSizes();

    int getLineSpacing();


    TextAlign getTextAlign();

    ThemeColor getThemeColor();

    PageMode getPageMode();
}
