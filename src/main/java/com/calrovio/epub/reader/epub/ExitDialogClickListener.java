/*
 * Handles an exit-confirmation answer that leaves the collection unsaved: it either closes the
 * list screen with a slide-out animation or asks the list's handler to reload.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.calrovio.epub.reader.app.R;

class ExitDialogClickListener implements DialogInterface.OnClickListener {

    final BookCollectionList list;
    final boolean finishActivity;

    ExitDialogClickListener(BookCollectionList listactivity, boolean flag) {
        list = listactivity;
        finishActivity = flag;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // The flag picks between finishing the activity and staying on it with message 100.
        if (finishActivity) {
            list.finish();
            // The 0 gives the next screen no enter animation.
            list.overridePendingTransition(0, R.anim.slide_out_right);
        } else {
            list.handler.sendEmptyMessage(100);
        }
    }
}
