/*
 * Turns one page back: sets direction 1, then either resets zoom and smooth-scrolls the view pager
 * to the previous spine, or calls turnPage(1).
 */
package com.calrovio.epub.reader.epub;

class PreviousPageRunnable implements Runnable {
    final FixedLayoutBookOnePage page;

    PreviousPageRunnable(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.pageDirection = 1;
        if (page.useViewPager) {
            page.zoomView.resetView();
            page.viewPager.setCurrentItem(page.getCurrentSpine() - 1, true);
        } else {
            page.turnPage(1);
        }

    }
}
