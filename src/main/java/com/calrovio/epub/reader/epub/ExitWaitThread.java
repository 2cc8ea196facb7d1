/*
 * Background thread that waits for the collection-name dialog to close before it leaves the list
 * screen or asks to confirm the exit. NameDialogShowListener raises the list's deleting flag and
 * ListDismissListener lowers it, which ends the polling here.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;

class ExitWaitThread extends Thread {

    final BookCollectionList list;

    public ExitWaitThread(BookCollectionList listactivity) {
        super();
        list = listactivity;
        // Busy is raised at construction rather than in run, so it is already set before the
        // thread starts; run clears it at the end.
        listactivity.busy = true;
    }

    @Override
    public void run() {
        // Wait until the name dialog has been closed
        while (list.deleting) {
            // Message 1225 is sent again on every 500 ms pass for as long as the flag stays set;
            // an interrupt only shortens one sleep.
            list.handler.sendEmptyMessage(1225);
            try {
                sleep(500L);
            } catch (InterruptedException interruptedexception) { }
        }
        // Unsaved edits go to the confirm dialog with finish requested; otherwise the screen
        // closes directly.
        if (list.editing)
            list.confirmExit(true);
        else {
            list.finish();
            list.overridePendingTransition(0, R.anim.slide_out_right);
        }
        list.busy = false;
        list.dismissDialogs();
    }
}
