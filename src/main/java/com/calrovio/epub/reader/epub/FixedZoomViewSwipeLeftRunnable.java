/*
 * Replays a synthetic right-to-left drag on a FixedZoomView through its touchListener, reusing one
 * MotionEvent. It sends a down at the right screen edge, moves every 3 pixels down to one third of
 * the width, then an up, all at half the screen height. swiping is true only during the replay,
 * and the running thread sleeps between moves.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Simulates a right-to-left swipe across the zoom view.
 */
class FixedZoomViewSwipeLeftRunnable implements Runnable
{
    final FixedZoomView zoomView;
    
    FixedZoomViewSwipeLeftRunnable(FixedZoomView zoomView)
    {
        this.zoomView = zoomView;
    }
    
    @Override
    public void run()
    {
        zoomView.swiping = true;
        
        Point p = DeviceUtils.getScreenSize(zoomView.context);
        float width1 = p.x;
        float width3 = p.x / 3;
        
        // delay per step so the whole swipe takes about 200 ms
        long elapsed = 200L;
        int oneElapsed = (int)(width1 - width3) / 3;
        // With a 480-pixel-wide screen, width3 is 160, oneElapsed is (480-160)/3 = 106, and
        // elapsed becomes 200/106 = 1 ms for each of 107 moves (x 480 down to 162).
        elapsed /= oneElapsed;
        
        MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, width1, p.y / 2, 0);
        zoomView.touchListener.onTouch(null, event);
        
        event.setAction(MotionEvent.ACTION_MOVE);
        for (int i = p.x; i >= width3; i -= 3) {
            long dur = System.currentTimeMillis();
            event.setLocation(i, p.y / 2);
            zoomView.touchListener.onTouch(null, event);
            
            // Subtracts the time the touch callback took from the step delay, clamped at zero.
            dur = elapsed - (System.currentTimeMillis() - dur);
            if (dur < 0) {
                dur = 0L;
            }
            try {
                Thread.sleep(dur);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        
        event.setAction(MotionEvent.ACTION_UP);
        zoomView.touchListener.onTouch(null, event);
        
        zoomView.swiping = false;
    }
}
