package com.calrovio.epub.opds.view;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;

/**
 * The message handler for the OPDS catalog list activity.
 */
class MessageHandler extends Handler {

	/** The catalog list. */
    final OpdsCatalogList catalogList;

    /**
     * Constructs this object with the catalog list.
     * @param catalogList The catalog list.
     */
	MessageHandler(final OpdsCatalogList catalogList) {
        // The no-argument Handler binds to the constructing thread's looper, so refreshList and
        // progress updates run on that thread.
        super();
        this.catalogList = catalogList;
    }

    @Override
	public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 100:
                catalogList.refreshList();
                break;

            // FinishWaitThread posts this repeatedly while a dialog stays open.
            case 1225:
                catalogList.showOrUpdateProgress(catalogList.context.getString(R.string.msg_job_stopping));
                break;

            default:
                break;
        }
    }
}
