/*
 * Loads a book off the UI thread. It builds the spine data when none exists, loads references and
 * page data, then sends message 1 on page.handler.
 */
package com.calrovio.epub.reader.epub;

class LoadBookThread extends Thread {
    final FixedLayoutBookOnePage page;

    public LoadBookThread(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.spineDao.countSpineItems(page.bookInfo) == 0) {
            page.spineDao.prepareBook(page.bookInfo, page.context);
        }
        page.loadReferences();

        page.loadPageData();

        page.handler.sendEmptyMessage(1);
    }
}
