package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

/**
 * The listener when the edit dialog of the catalog list is dismissed.
 */
class EditDismissListener implements DialogInterface.OnDismissListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;

    /**
     * Constructs this object with the catalog list.
     *
     * @param catalogList The catalog list.
     */
    EditDismissListener(final OpdsCatalogList catalogList) {
        this.catalogList = catalogList;
    }

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Clears the flag set in EditDialogListener.onShow so a waiting FinishWaitThread can
		// proceed.
		catalogList.deleting = false;
	}
}
