package com.calrovio.epub.reader.epub;

class SpineRefreshTask implements Runnable {
    final ReflowBookOnePage page;
    final boolean refresh;

    SpineRefreshTask(ReflowBookOnePage page, boolean refresh) {
        this.page = page;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        // While loading, drag mode is turned off and the layout refresh is skipped. Search results
        // are cleared whenever refresh is set.
        if (page.isLoadingPage2) {
            page.getCurrentWebView().dragMode = false;
        }
        if (page.isLoadingPage2 == false && refresh) {
            page.hideMenus();
        }
        if (refresh) {
            page.clearSearchResults();
        }
    }
}
