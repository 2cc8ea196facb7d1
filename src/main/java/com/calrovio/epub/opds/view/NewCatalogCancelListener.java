package com.calrovio.epub.opds.view;

import android.view.View;

/**
 * The listener for the negative button of the dialog queries a new OPDS catalog to add to the catalog list.
 */
class NewCatalogCancelListener implements View.OnClickListener {

	/** The parent. */
    final NewCatalogDialogListener parent;

	/**
	 * Constructs this object with the parent.
	 *
	 * @param parent The parent.
	 */
    NewCatalogCancelListener(final NewCatalogDialogListener parent) {
        this.parent = parent;
    }

	@Override
	public void onClick(final View v) {
		// Cancel closes without touching the repository, emptying both fields first.
		parent.nameField.setText("");
		parent.pathField.setText("");
		parent.dialog.dismiss();
	}
}
