package com.calrovio.epub.opds.view;

import android.view.View;

/**
 * The listener for the negative button of the dialog that edits an OPDS catalog.
 */
class EditCancelListener implements View.OnClickListener {

	/** The parent. */
    final EditDialogListener parent;

	/**
	 * Constructs this object with a parent.
	 *
	 * @param parent The parent.
	 */
	EditCancelListener(final EditDialogListener parent) {
        this.parent = parent;
    }

	@Override
	public void onClick(final View v) {
		// Cancel leaves the catalog unchanged; it empties both fields and closes the dialog.
		parent.nameField.setText("");
		parent.pathField.setText("");
		parent.dialog.dismiss();
	}
}
