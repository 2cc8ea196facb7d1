/*
 * Runnable that AppMainLauncher.onResume posts with a 1250 ms delay to open the bookshelf.
 */
package com.calrovio.epub.reader.app;

class BookShelfLauncher implements Runnable {
    final AppMainLauncher launcher;

    BookShelfLauncher(AppMainLauncher main) {
        launcher = main;
    }

    public void run() {
        launcher.openBookShelf();
    }

}
