/*
 * Opens the TextSearchList screen for a result with request code 200, passing the book settings,
 * the trimmed query and a height offset, with no transition animation.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;

class SearchLaunchRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final String query;

    SearchLaunchRunnable(ReflowBookTwoPage page, String query) {
        this.page = page;
        this.query = query;
    }

    @Override
    public void run() {
        // The offset is bottomBar3's height minus fontFamilyIndex: 150 and 40 give 110.
        int offset = page.bottomBar3.getHeight() - page.fontFamilyIndex;
        Intent intent = new Intent(page.context, TextSearchList.class);
        intent.putExtra("intent_now_settings", page.bookInfo);
        intent.putExtra("intent_adjust_height", offset);
        intent.putExtra("intent_search_text", this.query.trim());
        page.startActivityForResult(intent, 200);
        page.overridePendingTransition(0, 0);
    }
}
