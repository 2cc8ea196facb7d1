/*
 * Handles the confirm click of a rename dialog. It reads the edited title and does nothing if the
 * title is unchanged. Otherwise it asks the book repository to rename the entry keyed by hintText
 * and reacts to the result code.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.util.Alerts;

class RenameClickListener implements View.OnClickListener {
    final EditDialogShowListener listener;

    RenameClickListener(EditDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        String newTitle = listener.editText.getText().toString();
        // An unchanged title leaves the dialog open and touches no storage.
        if (listener.titleText.equals(newTitle)) {
            return;
        }

        ResultCode resultCode = listener.list.bookRepository.rename(listener.hintText, newTitle);
        switch (resultCode) {
            case SUCCESS:
                // On success, message 100 reaches the list handler after 70 ms, and the dialog
                // closes at once.
                listener.list.handler.sendEmptyMessageDelayed(100, 70L);
                listener.dialog.dismiss();

                break;
            case ERR_INVALID_NAME:
                // An invalid or duplicate name only shows a toast and keeps the dialog open, so
                // the user can edit the title again.
                Alerts.showToast(listener.list.context, R.string.msg_invalid_name);
                break;
            case ERR_DUPLICATED_NAME:
                Alerts.showToast(listener.list.context, R.string.msg_duplicated_name);
                break;
            case FAIL:
                // FAIL clears the field and closes the dialog without any message.
                listener.editText.setText("");
                listener.dialog.dismiss();

                break;
            default:
                break;
        }
    }
}
