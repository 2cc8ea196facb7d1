package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

/**
 * The listener when an OPDS catalog dialog is dismissed.
 */
class OpdsDismissListener implements DialogInterface.OnDismissListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;

    /**
     * Constructs this object with the catalog list.
     *
     * @param catalogList The catalog list.
     */
    OpdsDismissListener(final OpdsCatalogList catalogList) {
        this.catalogList = catalogList;
    }

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Clears the open-dialog flag set in onShow, letting a waiting FinishWaitThread go on to
		// leave the list.
		catalogList.deleting = false;
	}
}
