package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * The query listener for dialog buttons to add a new OPDS catalog to the catalog list.
 */
class NewCatalogDialogListener implements DialogInterface.OnShowListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;
    /** The dialog. */
    final AlertDialog dialog;
    /** The field to hold the entered name. */
    final TextView nameField;
    /** The field to hold the entered path. */
    final TextView pathField;

    /**
     * Constructs this object with the catalog list and related dialog, name, and path fields.
     *
     * @param catalogList The catalog list.
     * @param dialog The dialog.
     * @param nameField The field to hold the entered name.
     * @param pathField The field to hold the entered path.
     */
    NewCatalogDialogListener(final OpdsCatalogList catalogList, final AlertDialog dialog, final TextView nameField,
                             final TextView pathField) {
        this.catalogList = catalogList;
        this.dialog = dialog;
        this.nameField = nameField;
        this.pathField = pathField;
    }

	@Override
	public void onShow(final DialogInterface dialog) {
		// Marks a dialog as open. FinishWaitThread waits while this is true, and
		// OpdsDismissListener clears it.
		catalogList.deleting = true;
		// Buttons are rewired after show, when getButton returns them. A View listener keeps the
		// dialog open on validation errors instead of auto-dismissing.
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new NewCatalogOkListener(this));
		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new NewCatalogCancelListener(this));
	}
}
