/*
 * Holds the arguments for a later playSmilPar(position, offset) call, so the call can be posted to
 * a handler or view.
 */
package com.calrovio.epub.reader.epub;

class PagePositionRunnable implements Runnable {
    final FixedLayoutBookOnePage page;
    final int position;
    final int offset;

    PagePositionRunnable(FixedLayoutBookOnePage page, int position, int offset) {
        this.page = page;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public void run() {
        page.playSmilPar(position, offset);
    }
}
