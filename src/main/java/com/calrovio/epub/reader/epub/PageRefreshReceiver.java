/*
 * Reacts to two broadcast actions and ignores all others. "fixed_page" reloads the page images and
 * page number. "refresh_authoring_book" passes the command extra, 0x0B when absent, together with
 * the value string to handleAuthoringCommand.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PageRefreshReceiver extends BroadcastReceiver {
    final FixedLayoutBookOnePage page;

    PageRefreshReceiver(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("fixed_page")) {
            page.loadPageImages();
            page.updatePageNumber();
        } else if (action.equals("refresh_authoring_book")) {
            int cmd = intent.getIntExtra("refresh_authoring_command", 0x0B);
            String argument = intent.getStringExtra("refresh_authoring_value");
            page.handleAuthoringCommand(cmd, argument);
        }
    }
}
