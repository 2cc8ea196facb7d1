/*
 * Handles the exit-confirmation answer that keeps the edits. It saves the collection items, stores
 * sort option 1 and refreshes the sort buttons, then either finishes with a slide-out or sends
 * message 100.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

class SaveExitDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final BookCollectionList list;
    final boolean finishActivity;

    SaveExitDialogClickListener(BookCollectionList listactivity,
            boolean flag) {
        list = listactivity;
        finishActivity = flag;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // The save and the preference write happen before the finish check, so both the leave path
        // and the stay path persist the edits.
        list.bookRepository.saveCollections(list.items);
        PreferenceStore.setCollectionSortOpt(list.context, 1);
        list.updateSortButtons();
        if (finishActivity) {
            list.finish();
            list.overridePendingTransition(0, R.anim.slide_out_right);
        } else {
            list.handler.sendEmptyMessage(100);
        }
    }
}
