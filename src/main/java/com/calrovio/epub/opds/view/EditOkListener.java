package com.calrovio.epub.opds.view;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.util.Alerts;

/**
 * The listener for the positive button of the dialog that updates an OPDS catalog
 * when its name or path has changed.
 */
class EditOkListener implements View.OnClickListener {

	/** The parent. */
    final EditDialogListener parent;

	/**
	 * Constructs this object with the parent.
	 *
	 * @param parent The parent.
	 */
	EditOkListener(final EditDialogListener parent) {
        this.parent = parent;
    }

	@Override
	public void onClick(final View v) {
		final String name = parent.nameField.getText().toString();
		final String path = parent.pathField.getText().toString();
		// If neither field changed, the click does nothing and the dialog stays open. oldName and
		// oldPath must be non-null.
		if (!parent.oldName.equals(name) || !parent.oldPath.equals(path)) {
			// Same result handling as adding a catalog: only SUCCESS and FAIL close the dialog.
			final ResultCode rc = parent.catalogList.bookRepository.updateCatalog(parent.id, name, path);
			switch (rc) {
				case SUCCESS:
					// The refresh arrives 70 ms later via message 100.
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
					parent.nameField.setText("");
					parent.pathField.setText("");
					parent.dialog.dismiss();
					break;

                default:
                    break;
			}
		}
	}
}
