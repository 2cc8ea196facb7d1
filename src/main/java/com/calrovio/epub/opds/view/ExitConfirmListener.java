package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.calrovio.epub.reader.app.R;

/**
 * The listener for a dialog button that finishes the activity or refreshes the catalog list.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;
    /** True to finish the activity; false to refresh the catalog list only. */
    final boolean finishActivity;

    /**
     * Constructs this object with the catalog list and a boolean value indicating whether to finish the activity or not.
     *
     * @param catalogList The catalog list.
     * @param finishActivity True to finish the activity; false to refresh the catalog list only.
     */
    ExitConfirmListener(final OpdsCatalogList catalogList, final boolean finishActivity) {
        this.catalogList = catalogList;
        this.finishActivity = finishActivity;
    }

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Nothing is deleted here, unlike ExitDeleteListener. The button only chooses between
		// leaving and refreshing.
		if (finishActivity) {
			catalogList.finish();
			// Called right after finish() so the default exit animation is replaced by a slide to
			// the right.
			catalogList.overridePendingTransition(0, R.anim.slide_out_right);
		} else {
			catalogList.handler.sendEmptyMessage(100);
		}
	}
}
