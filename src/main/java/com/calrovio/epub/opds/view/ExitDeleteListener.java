package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.calrovio.epub.reader.app.R;

/**
 * The listener for a dialog button that deletes the catalogs, then finishes the activity or refreshes the catalog list.
 */
class ExitDeleteListener implements DialogInterface.OnClickListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;
    /** True to finish the activity after delete; false to refresh the catalog list only. */
    final boolean finishActivity;

    /**
     * Constructs this object with the catalog list and a boolean value indicating whether to finish the activity or not.
     *
     * @param catalogList The catalog list.
     * @param finishActivity True to finish the activity after delete; false to refresh the catalog list only.
     */
    ExitDeleteListener(final OpdsCatalogList catalogList, final boolean finishActivity) {
        this.catalogList = catalogList;
        this.finishActivity = finishActivity;
    }

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Deletion is called first, before the list is refreshed or the activity finishes.
		catalogList.bookRepository.deleteCatalogs(catalogList.catalogs);
		if (finishActivity) {
			catalogList.finish();
			// Follows finish() so the exit slides out to the right.
			catalogList.overridePendingTransition(0, R.anim.slide_out_right);
		} else {
			// Message 100 makes MessageHandler call refreshList.
			catalogList.handler.sendEmptyMessage(100);
		}
	}
}
