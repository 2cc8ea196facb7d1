/*
 * A selection color with normal and selected PageSnapshot frames.
 */
package com.calrovio.epub.lib.settings;

import android.graphics.Color;

public class SelectionStyle {

    public int color;
    public PageSnapshot normalFrame;
    public PageSnapshot selectedFrame;

    /**
     constructor
     */
    public SelectionStyle() {

        // Each frame ends with no bitmap at origin (0,0), the same values that PageSnapshot's
        // constructor already sets.
        normalFrame = new PageSnapshot();
        normalFrame.bitmap = null;
        normalFrame.origin.x = 0f;
        normalFrame.origin.y = 0f;

        selectedFrame = new PageSnapshot();
        selectedFrame.bitmap = null;
        selectedFrame.origin.x = 0f;
        selectedFrame.origin.y = 0f;

        // Android's opaque blue color int.
        color = Color.BLUE;
    }
}
