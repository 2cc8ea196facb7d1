/*
 * Rewrites the itms-books: scheme in an anchor's href to http: and opens the result with
 * ACTION_VIEW, adding the new-task flag.
 */
package com.calrovio.epub.reader.epub;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calrovio.epub.reader.model.AnchorNode;

class OpenStoreLinkClickListener implements DialogInterface.OnClickListener {
    final BaseReaderActivity page;
    final AnchorNode node;

    OpenStoreLinkClickListener(BaseReaderActivity page, AnchorNode node) {
        this.page = page;
        this.node = node;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String s = node.href.replace("itms-books:", "http:");
        Uri location = Uri.parse(s);
        Intent i = new Intent(Intent.ACTION_VIEW, location);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // ActivityNotFoundException is swallowed, so a link that no app handles does nothing.
            page.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No app can open this link; ignore it.
        }
    }
}
