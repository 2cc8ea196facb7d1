package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The query listener for dialog buttons to update a selected OPDS catalog.
 */
class EditDialogListener implements DialogInterface.OnShowListener {

	/** The catalog list. */
    final OpdsCatalogList catalogList;
	/** The name field. */
    final EditText nameField;
	/** The path field. */
    final EditText pathField;
	/** The dialog. */
    final AlertDialog dialog;
    /** The old name. */
    final String oldName;
	/** The old path. */
    final String oldPath;
	/** The ID. */
    final String id;

    /**
     * Constructs this object with the catalog list, name and path fields, dialog, old name, old path, and id.
     *
     * @param catalogList The catalog list.
     * @param nameField The name field.
     * @param pathField The path field.
     * @param dialog The dialog.
     * @param oldName The old name.
     * @param oldPath The old path.
     * @param id The ID.
     */
    EditDialogListener(final OpdsCatalogList catalogList, final EditText nameField, final EditText pathField,
					   final AlertDialog dialog, final String oldName, final String oldPath, final String id) {
        this.catalogList = catalogList;
        this.nameField = nameField;
        this.pathField = pathField;
        this.dialog = dialog;
        this.oldName = oldName;
        this.oldPath = oldPath;
        this.id = id;
    }

	@Override
	public void onShow(final DialogInterface dialog) {
		// Reuses the deleting flag to mark an open dialog. FinishWaitThread waits on it and
		// EditDismissListener clears it.
		catalogList.deleting = true;
		// The name is made focusable and focused before the path, so the path field ends up
		// holding focus.
		nameField.setFocusable(true);
		nameField.requestFocus();
		pathField.requestFocus();
		// Listeners are set after show, once the buttons exist. Replacing them keeps AlertDialog
		// from auto-dismissing on a rejected edit.
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditOkListener(this));
		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new EditCancelListener(this));
	}
}
