/*
 * Opens an anchor's href, parsed as a URI, in whichever app handles ACTION_VIEW for it.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calrovio.epub.reader.model.AnchorNode;

class OpenLinkClickListener implements DialogInterface.OnClickListener {
    final BaseReaderActivity page;
    final AnchorNode node;

    OpenLinkClickListener(BaseReaderActivity page, AnchorNode node) {
        this.page = page;
        this.node = node;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri location = Uri.parse(node.href);
        Intent i = new Intent(Intent.ACTION_VIEW, location);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ActivityNotFoundException is not caught here, unlike in OpenStoreLinkClickListener, so a
        // link that no app can open propagates out of onClick.
        page.startActivity(i);
    }
}
