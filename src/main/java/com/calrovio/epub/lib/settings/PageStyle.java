/*
 * Per-page style choices made of font, margin and line indexes plus text alignment, page mode and
 * theme.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;

public class PageStyle {

    public int fontIndex;
    public int marginIndex;
    public int lineIndex;

    public TextAlign textAlign;
    public PageMode pageMode;
    public ThemeColor theme;

    /**
     constructor
     */
    public PageStyle() {

        fontIndex = -1;
        marginIndex = 0;
        lineIndex = -1;

        textAlign = TextAlign.ORIGINAL;
        // SINGLE here, while BookInfo.reset defaults to DUAL; the two defaults are set apart from
        // each other.
        pageMode = PageMode.SINGLE;
        theme = ThemeColor.SEPIA;
    }
}
