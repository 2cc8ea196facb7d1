package com.calrovio.epub.opds.view;

import com.calrovio.epub.reader.app.R;

/**
 * The thread that waits while a dialog of the OPDS catalog list is showing, then leaves the catalog list.
 */
class FinishWaitThread extends Thread {

	/** The catalog list. */
    final OpdsCatalogList catalogList;

    /**
     * Constructs this thread with the catalog list.
     *
     * @param catalogList The catalog list.
     */
    public FinishWaitThread(final OpdsCatalogList catalogList) {
        super();
        this.catalogList = catalogList;
		// Set in the constructor, not in run, so the flag is up before the thread is even started.
		catalogList.working = true;
    }

    @Override
    public void run() {
        // Polls every 500 ms while a dialog is open, posting message 1225 to show the stopping
        // notice.
        while (catalogList.deleting) {
            catalogList.handler.sendEmptyMessage(1225);
            try { Thread.sleep(500L); } catch (InterruptedException e) { }
        }

        if (catalogList.editMode) {
            catalogList.finishOrConfirm(true);
        } else {
            catalogList.finish();
            catalogList.overridePendingTransition(0, R.anim.slide_out_right);
        }
        catalogList.working = false;
        catalogList.dismissDialogs();
    }
}
