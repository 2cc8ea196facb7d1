/*
 * Drives the fixed readers' zoom layers with synthetic two-finger pinches and checks the scale of
 * the layer's child view and the reader's zoom flag. Each pinch multiplies the current scale by
 * toSpan / fromSpan, and the asserts expect the result never to fall below 1.0. Once the scale is
 * back at 1.0 the flag must be cleared, and the page shown must be the one the reader opened on.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed one-page reader's zoom: a pinch zooms the page in, a pinch back brings it to fit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutZoomTest {

    @Test
    public void aPinchZoomsInAndAPinchBackFitsThePage() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        FixedZoomViewOnePage zoom = reader.findViewById(R.id.screen_zoom);
        View page = zoom.getChildAt(0);

        // 100 to 200 pixels doubles the distance, so the scale becomes 2.0.
        pinch(zoom, 100, 200);
        assertEquals(2.0f, page.getScaleX(), 0.01f);
        assertTrue(reader.zoomActive);

        // 200 to 150 scales by 0.75, and 2.0 × 0.75 = 1.5, which still counts as zoomed.
        pinch(zoom, 200, 150);
        assertEquals(1.5f, page.getScaleX(), 0.01f);
        assertTrue(reader.zoomActive);

        // 150 to 40 would give 1.5 × 40 / 150 = 0.4, so the expected 1.0 and the cleared
        // zoomActive show that the scale stops at fit.
        pinch(zoom, 150, 40);
        assertEquals(1.0f, page.getScaleX(), 0.01f);
        assertFalse(reader.zoomActive);
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageSpreadZoomsInAndBackToFit() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapFixedBook("auto")).get();
        FixedZoomView zoom = reader.findViewById(R.id.screen_zoom);
        View spread = zoom.getChildAt(0);
        // 100 to 250 gives 2.5; the next pinch, 250 to 50, would give 2.5 × 0.2 = 0.5, so the
        // scale is expected to stop at 1.0.
        pinch(zoom, 100, 250);
        assertEquals(2.5f, spread.getScaleX(), 0.01f);
        assertTrue(reader.zoomMode);
        pinch(zoom, 250, 50);
        assertEquals(1.0f, spread.getScaleX(), 0.01f);
        assertFalse(reader.zoomMode);
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.webViewRight));
    }

    /** Two fingers on the zoom layer, their distance going from fromSpan to toSpan pixels. */
    private static void pinch(View zoom, float fromSpan, float toSpan) {
        // Both fingers sit span / 2 on either side of this fixed centre on the same row, so the
        // distance between them is exactly the span.
        float cx = 200;
        float cy = 400;
        long t = SystemClock.uptimeMillis();
        // The sequence is first finger down, second finger down with pointer index 1 shifted into
        // the action, a move to the midway span, a move to the target span, then second finger up
        // and last finger up. The midway move makes the distance change in two steps.
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, cx, cy, (fromSpan + toSpan) / 2));
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, cx, cy, toSpan));
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        zoom.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, cx, cy, 0));
        // The wait lets the zoom layer finish applying the scale before the caller reads it.
        ReaderTestSupport.settle(500);
    }

    /**
     * Pointer ids equal their indices; finger 0 goes left of the centre and finger 1 right. With
     * one finger and span 0, the single finger sits on the centre.
     */
    private static MotionEvent event(long time, int action, int fingers, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
        }
        // All events share one down and event time. Meta state, button state, device, edge flags,
        // source and flags are 0, and the x and y precision are 1.
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
