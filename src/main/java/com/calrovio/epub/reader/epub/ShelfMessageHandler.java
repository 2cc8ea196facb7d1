/*
 * Runs shelf actions on the thread whose looper it was created on, selected by message code. Codes
 * 100 and 150 reload books, 500 clears the selection and returns to mode 0, 1200 shows a DRM
 * warning, and 1225 shows a stopping-progress message. Any other code is ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;

class ShelfMessageHandler extends Handler {

    final BookCollectionShelfList shelf;

    ShelfMessageHandler(BookCollectionShelfList shelf) {
        super();
        this.shelf = shelf;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case 100:
            shelf.reloadBooks();
            break;
        case 150:
            shelf.reloadBooksFlagged();
            break;
        case 500:
            shelf.dismissDialogs();
            // The count is reset before the display update, so the shown selection count reads
            // zero when mode 0 is restored.
            shelf.selectedCount = 0;
            shelf.updateSelectionCount();
            shelf.setMode(0);
            break;
        case 1200:
            Alerts.showLongToast(shelf.context,
                    R.string.book_list_msg_not_support_drm);
            break;
        case 1225:
            shelf.showOrUpdateProgress(
                        shelf.context.getString(R.string.msg_job_stopping));
            break;
        default:
            break;
        }
    }
}
