/*
 * A bitmap with a PointF origin that starts with no bitmap at origin (0,0).
 */
package com.calrovio.epub.lib.settings;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class PageSnapshot {

    public PointF origin;
    public Bitmap bitmap;

    /**
     constructor
     */
    public PageSnapshot() {

        origin = new PointF();

        bitmap = null;

        origin.x = 0f;
        origin.y = 0f;
    }
}
