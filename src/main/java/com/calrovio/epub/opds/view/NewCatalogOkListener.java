package com.calrovio.epub.opds.view;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.util.Alerts;

/**
 * The listener for the positive button of the dialog queries a new OPDS catalog to add to the catalog list.
 */
class NewCatalogOkListener implements View.OnClickListener {

	/** The parent. */
    final NewCatalogDialogListener parent;

	/**
	 * Constructs this object with the parent.
	 *
	 * @param parent The parent.
	 */
	NewCatalogOkListener(final NewCatalogDialogListener parent) {
        this.parent = parent;
    }

	@Override
	public void onClick(final View v) {
		final String name = parent.nameField.getText().toString();
		final String path = parent.pathField.getText().toString();

		// Only SUCCESS and FAIL close the dialog. Name errors leave it open with a toast so the
		// user can correct the input.
		final ResultCode rc = parent.catalogList.bookRepository.addCatalog(name, path);
		switch (rc) {
			case SUCCESS:
				// The refresh comes 70 ms later through message 100 rather than directly.
				parent.catalogList.handler.sendEmptyMessageDelayed(100, 70L);
				parent.dialog.dismiss();
				break;

			case ERR_INVALID_NAME:
				Alerts.showToast(parent.catalogList.context, R.string.msg_invalid_name);
				break;

			case ERR_DUPLICATED_NAME:
				Alerts.showToast(parent.catalogList.context, R.string.msg_duplicated_name);
				break;

			case FAIL:
				// On failure the fields are emptied before closing.
				parent.nameField.setText("");
				parent.pathField.setText("");
				parent.dialog.dismiss();
				break;

            default:
                break;
		}
	}
}
