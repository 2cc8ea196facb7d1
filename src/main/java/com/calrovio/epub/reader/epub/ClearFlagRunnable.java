/*
 * Runnable that, when run, turns the page's ignore-brightness flag off; it keeps only a reference
 * to the page.
 */
package com.calrovio.epub.reader.epub;

class ClearFlagRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    ClearFlagRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        page.setIgnoreBrightness(false);
    }
}
