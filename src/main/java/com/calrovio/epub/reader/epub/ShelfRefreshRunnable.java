/*
 * Rebuilds the shelf view in order: grid geometry, a reset book list, refreshList(2), and finally
 * a queued message 100 for a reload.
 */
package com.calrovio.epub.reader.epub;

class ShelfRefreshRunnable implements Runnable {

    final BookCollectionShelfList shelf;

    ShelfRefreshRunnable(BookCollectionShelfList shelflist) {
        shelf = shelflist;
    }

    @Override
    public void run() {
        shelf.computeGridLayout();
        shelf.resetBookList();
        shelf.refreshList(2);
        shelf.handler.sendEmptyMessage(100);
    }
}
