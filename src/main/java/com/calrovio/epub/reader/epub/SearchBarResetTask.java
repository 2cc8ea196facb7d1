/*
 * Runnable that reapplies the page layout by calling applyPageLayout(true) when run.
 */
package com.calrovio.epub.reader.epub;

class SearchBarResetTask implements Runnable {
    private final ReflowBookScrollPage page;

    SearchBarResetTask(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run()
    {
        page.applyPageLayout(true);
    }
}
