/*
 * Font size table and the selected index, an optional page list and zoom levels, all tied to a
 * ReaderConfig.
 */
package com.calrovio.epub.lib.settings;

import java.util.ArrayList;

public class FontSettings {

    final ReaderConfig owner;

    public int[] fontSizes;
    public int fontSizeIndex;

    public ArrayList pageList;

    public int[] zoomLevels;

    /**
     constructor
     */
    public FontSettings(ReaderConfig owner) {

        this.owner = owner;

        fontSizes = new int[]{8, 12, 14, 16, 18, 20, 22, 24, 28, 32, 38, 44, 50, 60};
        // Index 3 selects 16 from fontSizes.
        fontSizeIndex = 3;
        // The page list stays null until a caller assigns one.
        pageList = null;
        zoomLevels = new int[]{100, 150, 200};
    }
}
