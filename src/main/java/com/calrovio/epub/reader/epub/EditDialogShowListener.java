/*
 * Prepares an edit dialog at the moment it appears: it sets the collection list's deleting flag,
 * gives the text field focus, and installs its own click handlers on the dialog's two buttons.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class EditDialogShowListener implements DialogInterface.OnShowListener {
	final BookCollectionList list;
	final EditText editText;
	final AlertDialog dialog;
	final String titleText;
	final String hintText;

	EditDialogShowListener(BookCollectionList list, EditText text,
			AlertDialog dialog, String s, String s1) {
		this.list = list;
		this.editText = text;
		this.dialog = dialog;
		this.titleText = s;
		this.hintText = s1;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		this.list.deleting = true;
		this.editText.setFocusable(true);
		this.editText.requestFocus();

		// The buttons exist only once the dialog is shown, so they are fetched here; a listener
		// set directly on a button replaces the default handler that dismisses the dialog on every
		// press.
		Button positiveButton = this.dialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new RenameClickListener(this));

		Button negativeButton = this.dialog
				.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(new DialogDismissListener(this));
	}
}
