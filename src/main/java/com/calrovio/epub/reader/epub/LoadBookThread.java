package com.calrovio.epub.reader.epub;

class LoadBookThread extends Thread {
    final FixedLayoutBookOnePage page;

    public LoadBookThread(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Stored positions are loaded only when the last page is 0. Message 1 goes out only after
        // all loading.
        if (page.positionStore.getLastPage(page.book) == 0) {
            page.positionStore.load(page.book, page.context);
        }
        page.loadBookInfo();

        page.loadPageData();

        page.handler.sendEmptyMessage(1);
    }
}
