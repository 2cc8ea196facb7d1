/*
 * Handles the save button of the collection-name dialog. It passes the entered text to the
 * repository and acts on the result code it returns.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.util.Alerts;

class SaveNameClickListener implements android.view.View.OnClickListener {

    final NameDialogShowListener owner;

    SaveNameClickListener(NameDialogShowListener namedialogshowlistener) {
        owner = namedialogshowlistener;
    }

    @Override
    public void onClick(View view) {
        String newName = owner.nameInput.getText().toString();
        ResultCode resultCode = owner.list.bookRepository.saveCollectionName(newName);
        // Only SUCCESS and FAIL close the dialog. For an invalid or duplicate name a toast is
        // shown and the dialog stays open with the text intact so it can be corrected. A result
        // code not listed here does nothing.
        switch (resultCode) {
        case SUCCESS:
            // The reload message is delayed by 70 ms and queued before the dismiss, so it reaches
            // the handler after the dialog has closed.
            owner.list.handler.sendEmptyMessageDelayed(100, 70L);
            owner.dialog.dismiss();
            break;
        case ERR_INVALID_NAME:
            Alerts.showToast(owner.list.context,
                    R.string.msg_invalid_name);
            break;
        case ERR_DUPLICATED_NAME:
            Alerts.showToast(owner.list.context,
                    R.string.msg_duplicated_name);
            break;
        case FAIL:
            // On FAIL the input is cleared before closing, the same way the cancel button does.
            owner.nameInput.setText("");
            owner.dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
