/*
 * Runnable that opens the text search list activity for the trimmed query. It passes the current
 * book info and a height adjustment, uses request code 200 and suppresses the transition
 * animation.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;

class OpenSearchRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final String query;

    OpenSearchRunnable(ReflowBookScrollPage page, String query) {
        this.page = page;
        this.query = query;
    }

    @Override
    public void run() {
        // The adjustment is the settings panel height minus pageIndex; e.g. a 600-pixel panel with
        // pageIndex 80 passes 520.
        int adjustHeight = page.settingsPanel.getHeight() - page.pageIndex;
        Intent intent = new Intent(page.context, TextSearchList.class);
        intent.putExtra("intent_now_settings", page.bookInfo);
        intent.putExtra("intent_adjust_height", adjustHeight);
        intent.putExtra("intent_search_text", query.trim());
        page.startActivityForResult(intent, 200);
        page.overridePendingTransition(0, 0);
    }
}
