/*
 * Ends a swipe at (x, y) only if the swipe detector's tap count is exactly 1 when this runs, not
 * when it was created.
 */
package com.calrovio.epub.reader.epub;

class ScrollRunnable implements Runnable {
    final FixedLayoutBookOnePage page;
    final float x;
    final float y;

    ScrollRunnable(FixedLayoutBookOnePage page, float x, float y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        if( page.swipeDetector.getTapCount() == 1 )
            page.handleSwipeEnd(x, y);
    }
}
