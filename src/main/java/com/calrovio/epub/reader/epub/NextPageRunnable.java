/*
 * Turns one page forward: sets direction 0, then either resets zoom and smooth-scrolls the view
 * pager to the next spine, or calls turnPage(2).
 */
package com.calrovio.epub.reader.epub;

class NextPageRunnable implements Runnable {
    final FixedLayoutBookOnePage page;

    NextPageRunnable(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {

        page.pageDirection = 0;
        if (page.useViewPager) {
            page.zoomView.resetView();
            page.viewPager.setCurrentItem(page.getCurrentSpine() + 1, true);
        } else {
            page.turnPage(2);
        }

    }
}
