package com.calrovio.epub.reader.epub;

class RefreshPageRunnable implements Runnable {
    final FixedLayoutBookOnePage page;

    RefreshPageRunnable(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Wraps reloadPage(false, 0) so the call can be posted or delayed.
        page.openTocList(false, 0);
    }
}
